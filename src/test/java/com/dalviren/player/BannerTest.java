/*
 * Checks the banner path from the player through BannerService under Robolectric, with a
 * StubServer serving ad campaigns and banner files from stubs/data. One test starts the player
 * with ads on, runs the service it asked for and checks the broadcasts and the ad request URLs.
 * Another drives the service directly to show that a repeated start keeps one rotation and that
 * destroying it stops the requests. A third calls AdController's parsing and image loading. Each
 * test gets its own server, so adRequests counts only that test's requests.
 */
package com.dalviren.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(new File("stubs/data"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void playerRotatesSeqBannersFromBannerService() {
		// These are the stored values ActivityPlayer reads in onCreate; config_showAds true makes
		// it register its banner receiver and ask for BannerService, and SEQ comes back in the
		// service's requests as playerAdvertisingMode=SEQ.
		app.getSharedPreferences("stationConfig", Context.MODE_PRIVATE).edit()
				.putString("config_myCallSign", "KDLV")
				.putBoolean("config_showAds", true)
				.putString("config_adCampaignGetUrl", "http://localhost:18089/ads")
				.putString("config_playerAdvertisingMode", "SEQ")
				.putInt("config_bannerRotationFqcy", 30)
				.commit();
		ActivityPlayer player = Robolectric.buildActivity(ActivityPlayer.class).setup().get();

		// The host starts the service that the player asked for.
		Intent service = shadowOf(app).getNextStartedService();
		// Robolectric only records startService, so the test builds the service itself from the
		// recorded intent, which carries requestUrl, playerAdvertisingMode and the rotation
		// frequency.
		assertEquals(BannerService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(BannerService.class, service).create().startCommand(0, 1);
		ImageView banner = player.findViewById(R.id.image_banner);
		// The receiver hands bnrImageUrl to Picasso, which loads off the main thread, so the
		// drawable is polled for rather than read at once.
		Waits.until(() -> banner.getDrawable() != null);

		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals(2, broadcasts.size());
		// Each getBooleanExtra default is the opposite of the expected value, so a missing
		// seqResetToAdn extra fails the check: false on the first broadcast, true on the second.
		assertFalse(broadcasts.get(0).getBooleanExtra("seqResetToAdn", true));
		assertEquals("http://localhost:18089/files/banner-kdlv-1.png", broadcasts.get(0).getStringExtra("bnrImageUrl"));
		assertTrue(broadcasts.get(1).getBooleanExtra("seqResetToAdn", false));

		// The server records requests as they arrive, so their count is awaited before the paths
		// are read.
		Waits.until(() -> server.adRequests.size() == 2);
		assertTrue(server.adRequests.get(0), server.adRequests.get(0).startsWith("/ads?stationCallSign=KDLV&ctype=BNR&"));
		// The player's URL ends at appVer; the service appends the rest, from
		// playerAdvertisingMode on, and the first request has both cClass values empty.
		assertTrue(server.adRequests.get(0), server.adRequests.get(0).endsWith("&playerAdvertisingMode=SEQ&adTypePos=1%7C1&cClassRunning=&cClassExclusion="));
		// The second request moves adTypePos from 1%7C1 to 1%7C2 (%7C is an encoded vertical bar)
		// and carries ,7%7C42 in both cClass values.
		assertTrue(server.adRequests.get(1), server.adRequests.get(1).endsWith("&adTypePos=1%7C2&cClassRunning=,7%7C42&cClassExclusion=,7%7C42"));
	}

	/** Waits for the service's ad requests to reach the count, then for their rounds to post the next. */
	private void settle(int requests) throws InterruptedException {
		Waits.until(() -> server.adRequests.size() == requests);
		// The pause gives the service time to post its next round after the last request is seen,
		// before the looper is idled.
		Thread.sleep(300);
	}

	@Test
	public void aRepeatedStartKeepsOneRotationAndStoppingTheServiceEndsIt() throws Exception {
		Intent intent = new Intent(app, BannerService.class).putExtra("playerAdvertisingMode", "STN")
				.putExtra("requestUrl", "http://localhost:18089/ads?stationCallSign=KDLV&ctype=BNR").putExtra("config_bannerRotationFqcy", 30);
		ServiceController<BannerService> service = Robolectric.buildService(BannerService.class, intent).create().startCommand(0, 1);
		settle(1);
		// A second start on the same service adds one request, and idling the 30 s rotation adds
		// one more; two running rotations would give more than 3.
		service.startCommand(0, 2);
		settle(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		settle(3);

		service.destroy();
		// After destroy, 60 s of idle time, two rotation periods, must bring no new request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		Thread.sleep(300);
		assertEquals(3, server.adRequests.size());
	}

	@Test
	public void adControllerParsesCampaignsAndLoadsBannerImages() throws Exception {
		// getAdCampaignJson returns a JSONObject for JSON text and throws JSONException for other
		// text, such as an HTML page.
		assertEquals("2", AdController.getAdCampaignJson("{\"filledAssetCount\": \"2\"}").getString("filledAssetCount"));
		try {
			AdController.getAdCampaignJson("<html>busy</html>");
			throw new AssertionError("malformed text was parsed");
		} catch (JSONException expected) {
		}
		// The host's part: on Android, URL.getContent() hands back the stream for images too,
		// where the JVM would decode them itself.
		URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
			@Override
			public Object getContent(URLConnection connection) throws IOException {
				// Every content request gets the connection's raw input stream back instead of a
				// decoded object.
				return connection.getInputStream();
			}
		});
		// Only a non-null result is checked for an image the server holds.
		assertNotNull(AdController.getPrb("http://localhost:18089/files/banner-kdlv-1.png"));
	}
}
