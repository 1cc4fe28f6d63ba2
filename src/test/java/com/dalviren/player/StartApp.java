package com.dalviren.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/**
 * The start: runs the app under Robolectric, its host here, against the stub server, from the
 * launcher activity to the player, and prints each screen it shows. Plain `mvn test` leaves it
 * out; the README names the command. Optional -D properties: this_callsign, this_authtoken,
 * selectedOdFile.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private final Application app = RuntimeEnvironment.getApplication();
	private String lastScreen = "";

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer(new File("stubs/data"));
		// The host's media player plays any source for 5 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));

		Intent intent = Waits.launcher(app);
		for (String extra : new String[] {"this_callsign", "this_authtoken", "selectedOdFile"}) {
			if (System.getProperty(extra) != null) {
				intent.putExtra(extra, System.getProperty(extra));
			}
		}
		Activity splash = Robolectric.buildActivity(ActivitySplashScreen.class, intent).setup().get();
		Intent next = null;
		for (int step = 0; step < 600 && next == null; step++) {
			print(splash);
			// What a device does by itself: it creates a surface that shows.
			Waits.createSurfaceWhenShown(splash.findViewById(R.id.video_surface));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
			next = shadowOf(splash).getNextStartedActivity();
		}
		if (next == null) {
			print(splash);
			System.out.println("The app did not reach the player.");
		} else {
			Activity player = Robolectric.buildActivity(ActivityPlayer.class, next).setup().get();
			// The host starts the banner service that the player asks for.
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				Robolectric.buildService(BannerService.class, service).create().startCommand(0, 1);
			}
			for (int step = 0; step < 30; step++) {
				print(player);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(10);
			}
			print(player);
		}
		server.stop();
	}

	private void print(Activity activity) {
		StringBuilder screen = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
		describe(activity.getWindow().getDecorView(), screen);
		if (!screen.toString().equals(lastScreen)) {
			lastScreen = screen.toString();
			System.out.print(lastScreen);
		}
	}

	private static void describe(View view, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			screen.append("   text ").append(id).append(": ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView && !id.isEmpty()) {
			screen.append("   image ").append(id).append(((ImageView) view).getDrawable() != null ? ": shown" : ": empty").append('\n');
		} else if (view instanceof SurfaceView) {
			screen.append("   video surface ").append(id).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}
}
