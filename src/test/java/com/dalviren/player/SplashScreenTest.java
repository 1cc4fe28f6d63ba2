/*
 * Checks three things the splash screen does under Robolectric. On launch it shows the app version
 * and stops PlayerService. A rejected auth token brings an alert, stores no config and opens no
 * player, and OK then finishes the splash. An AlarmReceiver broadcast takes a wake lock and
 * relaunches the splash, which then stores the on-demand file name it was given.
 */
package com.dalviren.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void showsVersionFromManifestAndStopsPlayerService() {
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class, Waits.launcher(app)).setup().get();

		String label = ((TextView) splash.findViewById(R.id.appAboutLabel)).getText().toString();
		// The label ends with the manifest's version name and code, here 1.0 and 1.
		assertTrue(label, label.endsWith(" Mobile Player 1.0 / 1"));
		assertEquals(new ComponentName(app, PlayerService.class), shadowOf(app).getNextStoppedService().getComponent());
	}

	@Test
	public void wrongAuthTokenShowsAlertAndOpensNoPlayer() {
		Intent intent = Waits.launcher(app).putExtra("this_callsign", "KDLV").putExtra("this_authtoken", "wrong");
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class, intent).setup().get();

		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.text_cant_connect_2), shadowOf(alert).getMessage());
		assertNull(shadowOf(splash).getNextStartedActivity());
		// The failed fetch stores nothing: the stationConfig preferences stay empty.
		assertTrue(app.getSharedPreferences("stationConfig", Context.MODE_PRIVATE).getAll().isEmpty());

		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Finishing follows the click, so the looper is idled before the check.
		Waits.idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void alarmWakesTheDeviceAndRelaunchesTheSplashWithTheOnDemandFile() throws Exception {
		// The broadcast goes straight to AlarmReceiver, with the file name as selectedOdFile.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("selectedOdFile", "interview.mp3"));
		Waits.idle();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Intent relaunch = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivitySplashScreen.class.getName(), relaunch.getComponent().getClassName());
		// The relaunch is started from outside an activity, which Android allows only with
		// FLAG_ACTIVITY_NEW_TASK.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		// The server is needed only by the relaunched splash's config fetch, and finally stops it
		// even when the wait fails.
		StubServer server = new StubServer(new File("stubs/data"));
		try {
			Robolectric.buildActivity(ActivitySplashScreen.class, relaunch).setup();
			SharedPreferences prefs = app.getSharedPreferences("stationConfig", Context.MODE_PRIVATE);
			// The relaunched splash stores selectedOdFile from its intent next to the config,
			// after its fetch.
			Waits.until(() -> prefs.contains("selectedOdFile"));
			assertEquals("interview.mp3", prefs.getString("selectedOdFile", null));
		} finally {
			server.stop();
		}
	}
}
