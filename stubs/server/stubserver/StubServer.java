/*
 * Stand-in for the station server (control_url) and the ad server (adCampaignGetUrl), which
 * can't be had here. One JDK-only HTTP server on localhost answers both from the files in its
 * data folder (stubs/data), and serves the images that those files point at. Its port is set in
 * data/server.properties; control_url in the app's strings points at it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public class StubServer {
	private static final String NO_CAMPAIGN = "{\"filledAssetCount\":\"0\",\"filledAssetTypes\":\"\",\"adCampaignAssets\":{}}";

	private final File data;
	private final Properties settings = new Properties();
	private final String base;
	private final HttpServer server;
	/** The path and query of every ad request, oldest first. */
	public final List<String> adRequests = Collections.synchronizedList(new ArrayList<String>());

	/** Starts serving the given data folder on the port that its server.properties sets. */
	public StubServer(File data) throws IOException {
		this.data = data;
		try (InputStream in = new FileInputStream(new File(data, "server.properties"))) {
			settings.load(in);
		}
		int port = Integer.parseInt(settings.getProperty("port"));
		base = "http://localhost:" + port;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/config", this::config);
		server.createContext("/ads", this::ads);
		server.createContext("/files/", this::file);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** A station's config XML for a call sign and auth token pair that the settings list. */
	private void config(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String callSign = query.get("stationCallSign");
		String token = settings.getProperty("station." + callSign);
		if (token == null || !token.equals(query.get("authToken"))) {
			send(exchange, 403, "text/plain", "unknown station or auth token");
			return;
		}
		SimpleDateFormat utc = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String xml = read("stations/" + callSign + ".xml").replace("{now}", utc.format(new Date()));
		send(exchange, 200, "text/xml; charset=utf-8", xml);
	}

	/** The campaign that the data holds for the station and ctype, or an unfilled one. */
	private void ads(HttpExchange exchange) throws IOException {
		adRequests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
		Map<String, String> query = query(exchange);
		String name = "ads/" + query.get("stationCallSign") + "-" + query.get("ctype") + ".json";
		send(exchange, 200, "application/json", new File(data, name).isFile() ? read(name) : NO_CAMPAIGN);
	}

	private void file(HttpExchange exchange) throws IOException {
		File file = new File(data, "files/" + new File(exchange.getRequestURI().getPath()).getName());
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "not found");
			return;
		}
		send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8).replace("{base}", base);
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
