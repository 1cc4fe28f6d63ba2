/*
 * Robolectric tests for the station info screen and the social media screen it opens. The helper
 * writes a station config to the "stationConfig" preferences, starts the player and clicks its
 * info icon. It then builds ActivityStationInfo from the intent the player started for a result.
 * The tests check the shown texts, the intent each link starts, the "not available" dialog for
 * empty or absent links, and the result given on close. Only the first test starts the StubServer,
 * which serves its stubs/data folder and is the only test that waits for the logo.
 */
package com.dalviren.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StationInfoTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens the station info screen from the player's action bar, with a stored config. */
	private ActivityStationInfo openFromPlayer() {
		// commit() writes synchronously, so the values are stored before the player is built. The
		// empty twitter URL is what makes the twitter link show the "not available" dialog.
		app.getSharedPreferences("stationConfig", Context.MODE_PRIVATE).edit()
				.putString("config_myCallSign", "KDLV")
				.putString("config_stationSlogan", "Valley Rock 101.5, the sound of the whole valley")
				.putString("config_stationInfo", "Classic rock since 1978.")
				.putString("config_stationEmail", "studio@kdlv.example")
				.putString("config_stationPhone", "5550101")
				.putString("config_facebookUrl", "https://www.facebook.com/kdlv.radio")
				.putString("config_twitterUrl", "")
				.putString("config_stationUrl", "www.kdlv.example")
				.putString("config_logoUrl", "http://localhost:18089/files/logo-kdlv.png")
				.commit();
		ActivityPlayer player = Robolectric.buildActivity(ActivityPlayer.class).setup().get();
		assertEquals(View.GONE, player.findViewById(R.id.icon_menu).getVisibility());
		player.findViewById(R.id.icon_info).performClick();
		// Reusing the intent the player started means whatever extras it carries reach the info
		// screen unchanged.
		Intent intent = shadowOf(player).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ActivityStationInfo.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheStationAndCloseReturnsTheLaunchingIntent() throws Exception {
		StubServer server = new StubServer(new File("stubs/data"));
		try {
			ActivityStationInfo info = openFromPlayer();
			assertEquals("Valley Rock 101.5, the sound of the whole valley", text(info, R.id.text_stationSlogan));
			assertEquals("Classic rock since 1978.", text(info, R.id.text_stationInfo));
			// The action bar shows only the first 20 characters of the slogan: "Valley Rock 101.5,
			// t" is 20 characters long.
			assertEquals("Valley Rock 101.5, t", text(info, R.id.actionbar_text_station_slogan));
			ImageView logo = info.findViewById(R.id.image_stationLogo);
			// The logo loads in the background. Waits.until advances the main looper clock in 100
			// ms steps until a drawable is set, and fails after 20 s of real time.
			Waits.until(() -> logo.getDrawable() != null);

			// On this screen the info icon closes it. assertSame checks that it returns the very
			// intent it was launched with, together with RESULT_OK.
			info.findViewById(R.id.icon_info).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
			assertSame(info.getIntent(), shadowOf(info).getResultIntent());
			assertTrue(info.isFinishing());
		} finally {
			// Stopping in finally frees the port even when an assertion fails, so later tests can
			// bind it again.
			server.stop();
		}
	}

	@Test
	public void linksOpenTheirScreensOrTellThatNoneIsAvailable() {
		ActivityStationInfo info = openFromPlayer();

		info.findViewById(R.id.image_facebook).performClick();
		Intent social = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(ActivitySocialMedia.class.getName(), social.getComponent().getClassName());
		assertEquals("facebook", social.getStringExtra("socialMediaType"));
		assertEquals("https://www.facebook.com/kdlv.radio", social.getStringExtra("socialMediaUrl"));
		assertEquals("Valley Rock 101.5, the sound of the whole valley", social.getStringExtra("config_stationSlogan"));

		info.findViewById(R.id.station_website).performClick();
		Intent website = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals("http://www.kdlv.example", website.getDataString());

		info.findViewById(R.id.station_email).performClick();
		// The e-mail link goes through a chooser. The message/rfc822 intent is wrapped in
		// EXTRA_INTENT, with the address first in EXTRA_EMAIL.
		Intent chooser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		assertEquals("studio@kdlv.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		info.findViewById(R.id.station_call).performClick();
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550101", call.getDataString());

		info.findViewById(R.id.image_twitter).performClick();
		assertEquals(app.getString(R.string.text_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void withoutAnActionBarOrLinkExtrasTheScreenStaysUsable() {
		Intent intent = new Intent(app, ActivityStationInfo.class)
				.putExtra("config_stationSlogan", "Harbor News Talk 890").putExtra("config_logoUrl", "");
		ActivityController<ActivityStationInfo> controller = Robolectric.buildActivity(ActivityStationInfo.class, intent);
		// The theme is set before setup so the activity is created without an action bar. This
		// shows the screen works without one.
		controller.get().setTheme(android.R.style.Theme_Material_Light_NoActionBar);
		ActivityStationInfo info = controller.setup().get();
		assertNull(info.getActionBar());
		assertEquals("Harbor News Talk 890", text(info, R.id.text_stationSlogan));

		// No youtube extra was put on the intent, so a missing link gives the same dialog as an
		// empty one.
		info.findViewById(R.id.image_youtube).performClick();
		assertEquals(app.getString(R.string.text_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void socialMediaScreenLoadsTheUrl() {
		Intent intent = new Intent(app, ActivitySocialMedia.class).putExtra("socialMediaUrl", "https://www.facebook.com/kdlv.radio");
		Activity social = Robolectric.buildActivity(ActivitySocialMedia.class, intent).setup().get();

		// The WebView is found as the first child of the content view, which is where
		// setContentView places it.
		WebView webView = (WebView) ((ViewGroup) social.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://www.facebook.com/kdlv.radio", shadowOf(webView).getLastLoadedUrl());
	}
}
