/*
 * Checks how the splash screen turns a station config served by a StubServer into the
 * stationConfig preferences. Each test starts a server over stubs/data or over a temporary copy
 * with one text edited, launches the splash, and waits for a key to appear or an alert to show
 * before it asserts. The cases cover the full set of stored values, station choice by extras with
 * the delayed player start, the clock offset, an empty logo tag, and a missing integer tag that
 * stops the whole store.
 */
package com.dalviren.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StationConfigTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Taken from the same application the splash uses, so it sees the values the splash writes.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("stationConfig", Context.MODE_PRIVATE);
	private StubServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	private ActivitySplashScreen launch(File data, Intent intent) throws Exception {
		// Kept in a field so the @After method can stop it; every test must call launch once.
		server = new StubServer(data);
		return Robolectric.buildActivity(ActivitySplashScreen.class, intent).setup().get();
	}

	/** A copy of the stub data, for a test to change. */
	static Path stubDataCopy() throws Exception {
		Path from = new File("stubs/data").toPath();
		Path to = Files.createTempDirectory("stubdata");
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk gives a directory before its contents, so each target directory exists
			// before its files are copied into it.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target);
				}
			}
		}
		return to;
	}

	/** A copy of the stub data in which one station's config has one text replaced. */
	private static File dataWith(String station, String text, String replacement) throws Exception {
		Path to = stubDataCopy();
		// Station configs sit at stations/<call sign>.xml under the data directory.
		Path config = to.resolve("stations/" + station + ".xml");
		String xml = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
		// replace changes every occurrence; text that is absent leaves the file as it was.
		Files.write(config, xml.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
		return to.toFile();
	}

	@Test
	public void storesEveryParsedValueOfTheResourceStation() throws Exception {
		launch(new File("stubs/data"), Waits.launcher(app));
		// The call sign serves as the sign that the store has run; the other keys are then read
		// directly.
		Waits.until(() -> prefs.contains("config_myCallSign"));

		assertEquals("KDLV", prefs.getString("config_myCallSign", null));
		assertEquals("Valley Rock 101.5, the sound of the whole valley", prefs.getString("config_stationSlogan", null));
		assertTrue(prefs.getBoolean("config_showAds", false));
		assertEquals(30, prefs.getInt("config_bannerRotationFqcy", 0));
		assertEquals(501, prefs.getInt("config_geoDmaCode", 0));
		assertEquals("SEQ", prefs.getString("config_playerAdvertisingMode", null));
		assertEquals("http://localhost:18089/ads", prefs.getString("config_adCampaignGetUrl", null));
		String cover = "http://localhost:18089/files/logo-kdlv.png";
		// On-demand entries are joined by | and their fields by ^, with an empty field giving ^^;
		// the cover field holds the logo URL.
		assertEquals("Morning Show Extra^^" + cover + "^^12:30^Morning%20Show%2BExtra%200612.mp3^0"
				+ "|Interview of the week^^" + cover + "^^05:00^interview.mp3^1", prefs.getString("config_odFileList", null));
		assertEquals("custom^Concerts^https://www.kdlv.example/concerts^0|custom^Contests^https://www.kdlv.example/contests^1",
				prefs.getString("config_customMenuItems", null));
		// Menu items are label|number pairs joined by commas, and each custom item appears in
		// full, with the numbers 105 and 104.
		assertEquals("live stream|1,on demand|2,sleep timer|3,alarm clock|4,swap stations|5,"
				+ "custom^Concerts^https://www.kdlv.example/concerts^0|105,custom^Contests^https://www.kdlv.example/contests^1|104,exit|106",
				prefs.getString("config_menuItems", null));
		// The station lists stay parallel: in document order, one entry per station.
		assertEquals("KDLV|WDLV|KXLV", prefs.getString("config_arrayCallSigns", null));
		// The lists line up by index: at index 1 stand WDLV, wdlv-2b81e4 and Harbor News Talk 890.
		assertEquals("kdlv-7f3a9c|wdlv-2b81e4|kxlv-90d2c5", prefs.getString("config_arrayAuthTokens", null));
		assertEquals("Valley Rock 101.5|Harbor News Talk 890|Lakeside Jazz 93.1", prefs.getString("config_arrayStationSlogans", null));
		// The playlist URL carries the chosen station's call sign and auth token.
		assertEquals("https://stream-config.example/dx/get_playlist_history.cfm?stationCallSign=KDLV&authToken=kdlv-7f3a9c",
				prefs.getString("config_playlistUrl", null));
	}

	@Test
	public void extrasPickTheStationAndThePlayerOpensAfterTheDelay() throws Exception {
		Intent intent = Waits.launcher(app).putExtra("this_callsign", "KXLV").putExtra("this_authtoken", "kxlv-90d2c5");
		ActivitySplashScreen splash = launch(new File("stubs/data"), intent);
		Waits.until(() -> prefs.contains("config_myCallSign"));

		assertEquals("KXLV", prefs.getString("config_myCallSign", null));
		// KXLV's menu has only four items, so the stored menu is the chosen station's, not the
		// first one's.
		assertEquals("sleep timer|3,alarm clock|4,swap stations|5,exit|106", prefs.getString("config_menuItems", null));
		assertNull(shadowOf(splash).getNextStartedActivity());

		// No activity has started yet; the player opens only after a delay, which 4 s of idling
		// covers.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Intent player = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityPlayer.class.getName(), player.getComponent().getClassName());
		// The flags are exactly CLEAR_TOP, with no other flag set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, player.getFlags());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void timeOffsetIsDeviceClockLessServerClock() throws Exception {
		// The {now} marker in the config becomes a fixed server time in the same format this test
		// parses.
		launch(dataWith("KDLV", "{now}", "01 Dec 2026 08:00:00"), Waits.launcher(app));
		Waits.until(() -> prefs.contains("config_timeOffset"));

		SimpleDateFormat utc = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The expected offset is device time minus server time, with the server time read as UTC.
		long expected = System.currentTimeMillis() - utc.parse("01 Dec 2026 08:00:00").getTime();
		// The 60 s tolerance covers the time between the splash reading the clock and this test
		// reading it.
		assertEquals(expected, prefs.getLong("config_timeOffset", 0), 60000);
	}

	@Test
	public void emptyLogoTagLoadsNoLogoAndStillStoresTheConfig() throws Exception {
		// Removing the URL text leaves an empty logoUrl element.
		launch(dataWith("KDLV", "{base}/files/logo-kdlv.png</logoUrl>", "</logoUrl>"), Waits.launcher(app));
		Waits.until(() -> prefs.contains("config_logoUrl"));

		// The empty tag is stored as an empty string, not left out.
		assertEquals("", prefs.getString("config_logoUrl", null));
	}

	@Test
	public void missingIntegerTagFailsTheWholeConfig() throws Exception {
		// Without the dcsTriggerDelay element the config fails to parse, and the splash shows the
		// cannot-connect alert.
		ActivitySplashScreen splash = launch(dataWith("KDLV", "<dcsTriggerDelay>2</dcsTriggerDelay>", ""), Waits.launcher(app));
		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals(app.getString(R.string.text_cant_connect_2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Not even the call sign is stored, so the failure drops the whole store, and no player is
		// opened.
		assertFalse(prefs.contains("config_myCallSign"));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
