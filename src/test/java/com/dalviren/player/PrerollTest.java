/*
 * Drives the splash screen's preroll under Robolectric against a StubServer: a banner preroll with
 * its countdown, a video preroll that hands on to an audio preroll, the audio preroll's focus and
 * load failures, and the close button at each stage. The create listener records every media
 * player in creation order, so players.get(0) is the video preroll's and players.get(1) the audio
 * preroll's. By default each source plays for 3 s. Most tests end by checking that the splash
 * started ActivityPlayer and is finishing.
 */
package com.dalviren.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PrerollTest {
	private static final String VIDEO = "http://localhost:18089/media/preroll-wdlv.mp4";
	private static final String AUDIO = "http://localhost:18089/media/preroll-wdlv.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the create listener; in the WDLV tests index 0 is the video player and index 1 the
	 * audio player.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private StubServer server;
	private ActivitySplashScreen splash;

	@Before
	public void startHost() throws IOException {
		server = new StubServer(new File("stubs/data"));
		// The host's media player plays any source for 3 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// The second player, the audio preroll's, raises an error when it is called in a state
			// that does not allow the call, as a device does.
			if (players.size() == 1) {
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			}
			players.add(shadow);
		});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void launch(String callSign, String authToken) {
		// this_callsign and this_authtoken pick the station; the tests below use KDLV for a banner
		// preroll and WDLV for video then audio.
		Intent intent = Waits.launcher(app).putExtra("this_callsign", callSign).putExtra("this_authtoken", authToken);
		splash = Robolectric.buildActivity(ActivitySplashScreen.class, intent).setup().get();
	}

	private String remainingTime() {
		return ((TextView) splash.findViewById(R.id.time_remain)).getText().toString();
	}

	private void assertPlayerStarted() {
		assertEquals(ActivityPlayer.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void bannerPrerollCountsDownAndCloseOpensPlayer() {
		launch("KDLV", "kdlv-7f3a9c");
		Waits.until(() -> splash.findViewById(R.id.prb_image) != null);
		ImageView banner = splash.findViewById(R.id.prb_image);
		String label = app.getString(R.string.text_preroll_remaining_time);
		// The countdown starts at 10 s and one idled second turns it to 9, shown as the fixed
		// label plus HH:mm:ss.
		assertEquals(label + " 00:00:10", remainingTime());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(label + " 00:00:09", remainingTime());
		Waits.until(() -> banner.getDrawable() != null);
		// onTick is called directly: 3725999 ms holds 3725 whole seconds, which are 1 h, 2 min and
		// 5 s, and the spare 999 ms are dropped, giving 01:02:05.
		splash.new countdownTimer(0, 1000).onTick(3725999);
		assertEquals(label + " 01:02:05", remainingTime());

		// No app here handles the banner's link.
		shadowOf(app).checkActivities(true);
		banner.performClick();
		assertEquals(app.getString(R.string.text_invalid_url), ShadowToast.getTextOfLatestToast());
		// The failed link start leaves nothing recorded, so the next started activity read is the
		// close button's.
		assertNull(shadowOf(splash).getNextStartedActivity());

		splash.findViewById(R.id.btnClose).performClick();
		assertPlayerStarted();
	}

	private void createVideoSurface() {
		Waits.until(() -> splash.findViewById(R.id.video_surface) != null
				&& splash.findViewById(R.id.video_surface).getVisibility() == View.VISIBLE);
		Waits.createSurfaceWhenShown(splash.findViewById(R.id.video_surface));
	}

	@Test
	public void videoPrerollPlaysThenHandsOnToTheAudioPreroll() {
		launch("WDLV", "wdlv-2b81e4");
		createVideoSurface();
		ShadowMediaPlayer video = players.get(0);
		assertEquals(DataSource.toDataSource(VIDEO), video.getDataSource());
		// Preparing does not hold up the UI thread.
		assertEquals(State.PREPARING, video.getState());
		// Idling lets the asynchronous prepare finish, after which the player is started.
		Waits.idle();
		assertEquals(State.STARTED, video.getState());

		// Idling the 3 s source length ends the video: its player is released (END), its surface
		// hidden and the second player given the audio, with the player screen not yet opened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(State.END, video.getState());
		assertEquals(View.GONE, splash.findViewById(R.id.video_surface).getVisibility());
		assertEquals(DataSource.toDataSource(AUDIO), players.get(1).getDataSource());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void audioPrerollPlaysWithFocusAfterAFailedVideoAndEndsInPlayer() {
		// setDataSource on the video source now throws IOException, so the splash goes straight to
		// the audio preroll.
		ShadowMediaPlayer.addException(DataSource.toDataSource(VIDEO), new IOException("unreachable"));
		launch("WDLV", "wdlv-2b81e4");
		createVideoSurface();

		ShadowMediaPlayer audio = players.get(1);
		assertEquals(DataSource.toDataSource(AUDIO), audio.getDataSource());
		AudioManager audioManager = app.getSystemService(AudioManager.class);
		// The audio preroll asks for full focus before it plays.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
		Waits.idle();
		assertEquals(State.STARTED, audio.getState());
		ImageView image = splash.findViewById(R.id.prb_image);
		// While the audio plays, prb_image is shown and its image loads in the background, hence
		// the poll.
		assertEquals(View.VISIBLE, image.getVisibility());
		Waits.until(() -> image.getDrawable() != null);

		// The audio ending after its 3 s opens the player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertPlayerStarted();
	}

	@Test
	public void audioPrerollWithoutFocusOpensThePlayer() {
		ShadowMediaPlayer.addException(DataSource.toDataSource(VIDEO), new IOException("unreachable"));
		// With the focus request refused, the audio player is released without playing and the
		// player opens at once.
		shadowOf(app.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		launch("WDLV", "wdlv-2b81e4");
		createVideoSurface();

		assertEquals(State.END, players.get(1).getState());
		assertPlayerStarted();
	}

	@Test
	public void audioPrerollThatFailsToLoadOpensThePlayer() {
		ShadowMediaPlayer.addException(DataSource.toDataSource(VIDEO), new IOException("unreachable"));
		// The audio stays in preparation until the host reports its error.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new MediaInfo(3000, -1));
		launch("WDLV", "wdlv-2b81e4");
		createVideoSurface();

		// An IO error reported during preparation opens the player at once, with no idling needed.
		players.get(1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertPlayerStarted();
	}

	@Test
	public void closeDuringTheVideoOrAudioPrerollReleasesItAndMovesOn() throws Exception {
		// WDLV's preroll campaign is replaced by KDLV's and the server restarted over the changed
		// copy, so the splash shows the close button first and its first click moves on to the
		// video.
		server.stop();
		Path data = StationConfigTest.stubDataCopy();
		Files.copy(data.resolve("ads/KDLV-PRB.json"), data.resolve("ads/WDLV-PRB.json"));
		server = new StubServer(data.toFile());
		launch("WDLV", "wdlv-2b81e4");
		Waits.until(() -> splash.findViewById(R.id.btnClose) != null);
		View close = splash.findViewById(R.id.btnClose);
		close.performClick();
		createVideoSurface();
		Waits.idle();
		ShadowMediaPlayer video = players.get(0);
		assertEquals(State.STARTED, video.getState());

		close.performClick();
		// A click during playback releases the video at once and hands on to the audio; the next
		// click releases the audio and opens the player.
		assertEquals(State.END, video.getState());
		ShadowMediaPlayer audio = players.get(1);
		Waits.idle();
		assertEquals(State.STARTED, audio.getState());

		close.performClick();
		assertEquals(State.END, audio.getState());
		assertPlayerStarted();
	}
}
