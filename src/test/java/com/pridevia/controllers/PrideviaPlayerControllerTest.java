/*
 * Plays station_31 from the title bar's play button on a launched tab widget. It follows the
 * playback through the button's look, sample output, server log lines, listener counts, the
 * foreground notification, phone-call states, and a tap made before the service is connected.
 * setUp stores station_31 as alex's current station between two sign-ins and clears AudioOut's
 * sample count and current output. launch must run before look or play is used. look reduces the
 * button to a resource entry name or a buffering text, so the tests can wait on it with
 * host.until.
 */
package com.pridevia.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pridevia.AppHost;
import com.pridevia.android.core.PrideviaTabWidget;
import com.pridevia.android.core.api.GetStationPropertiesRequest;
import com.pridevia.android.core.api.SetCurrentStationRequest;
import com.pridevia.audio.AudioOut;
import com.pridevia.audio.SimplePrideviaPlayer.PlayerState;
import com.pridevia.radio.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * J7: the station's stream played from the title bar's play button, through the native decoder to
 * the sound output, with its listen events at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrideviaPlayerControllerTest {

	private AppHost host;
	private PrideviaTabWidget tabs;
	private Button play;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// alex tuned Pride Rock when he last used the app
		host.signIn("alex", "rainbow1");
		host.request(new SetCurrentStationRequest("station_31"));
		host.signIn("alex", "rainbow1");
		AudioOut.samples.set(0);
		// Cleared so the later wait for a non-null output can only be met by this test's playback.
		AudioOut.playing = null;
	}

	@After
	public void tearDown() {
		host.playbackService.stop();
		host.close();
	}

	private void launch() throws Exception {
		tabs = host.launch();
		play = tabs.findViewById(R.id.playButton);
	}

	/** What the play button shows: its drawable, or the buffering spinner with its percentage. */
	private String look() {
		// A null background means the button shows the progress spinner or is blank; otherwise the
		// drawable's source resource names the state.
		Drawable d = play.getBackground();
		if (d == null) {
			boolean spinning = tabs.findViewById(R.id.playButtonProgressBar).getVisibility() == View.VISIBLE;
			return spinning ? "buffering " + ((TextView) tabs.findViewById(R.id.playButtonProgressText)).getText() : "blank";
		}
		// The drawable shadow keeps the resource id the drawable was created from, which gives
		// names like title_bar_button_play_style.
		return tabs.getResources().getResourceEntryName(shadowOf(d).getCreatedFromResId());
	}

	private void network(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
				true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Asks the server how many users are online on station_31; in playsTheStationThenStops it
	 * reads 1 after the start event and 0 after the stop.
	 */
	private int listeners() throws Exception {
		return host.request(new GetStationPropertiesRequest("station_31")).stations[0].numUsersOnline;
	}

	@Test
	public void playsTheStationThenStops() throws Exception {
		// on a phone network the player fills a larger buffer first
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
		launch();
		assertTrue(play.isEnabled());
		assertEquals("title_bar_button_play_style", look());

		play.performClick();
		// The spinner must show a percentage before the stop look appears.
		assertTrue(host.until(() -> look().matches("buffering \\d+%")));
		assertTrue(host.until(() -> look().equals("title_bar_button_stop_style")));
		assertEquals(1, host.heard("STREAM /stream/station_31 -> playing"));
		assertTrue(host.until(() -> AudioOut.samples.get() > 0));
		assertTrue(host.until(() -> host.heard("recordStationStartListenEvent -> ok") == 1));
		assertEquals(1, listeners());

		// the now-playing notification names the station and opens it
		Notification n = shadowOf(host.playbackService).getLastForegroundNotification();
		// Inflates the notification's RemoteViews into a throwaway parent to read the station name
		// it shows.
		FrameLayout parent = new FrameLayout(host.app);
		View shown = n.contentView.apply(host.app, parent);
		assertEquals("Pride Rock", ((TextView) shown.findViewById(R.id.stationName)).getText().toString());
		// getSavedIntent gives the Intent inside the PendingIntent, which must carry the station
		// URI and resolve to PrideviaTabWidget.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("jelliradio://station/station_31", open.getDataString());
		assertEquals(PrideviaTabWidget.class.getName(),
				host.app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

		play.performClick();
		// Right after the tap the button shows stop_off while stopping, and the play look returns
		// afterwards.
		assertEquals("title_bar_button_stop_off", look());
		assertTrue(host.until(() -> look().equals("title_bar_button_play_style")));
		assertTrue(host.until(() -> host.heard("recordStationStopListenEvent -> ok") == 1));
		assertEquals(0, listeners());
	}

	@Test
	public void longPressStopsAndTurnsAutoStartOff() throws Exception {
		launch();
		play.performClick();
		assertTrue(host.until(() -> look().equals("title_bar_button_stop_style")));
		play.performLongClick();
		// A long press ends in IDLE with the play_off look, and the button stays enabled.
		assertTrue(host.until(() -> host.playbackService.getState() == PlayerState.IDLE));
		assertTrue(host.until(() -> look().equals("title_bar_button_play_off")));
		assertTrue(play.isEnabled());
	}

	@Test
	public void ringingMutesOffHookStopsHangingUpPlaysAgain() throws Exception {
		launch();
		play.performClick();
		assertTrue(host.until(() -> host.playbackService.isPlaying() && AudioOut.playing != null));
		// A delta of 0 requires the volume to be exactly 1 before the call.
		assertEquals(1, AudioOut.playing.volume, 0);
		TelephonyManager phone = (TelephonyManager) host.playbackService.getSystemService(Context.TELEPHONY_SERVICE);

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Advances the main looper a second so that the call-state change is handled before the
		// volume is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(host.until(() -> AudioOut.playing.volume == 0));
		// Ringing only mutes: the volume drops to 0 while the service keeps playing.
		assertTrue(host.playbackService.isPlaying());

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Answering the call stops the playback, and the stop listen event follows.
		assertTrue(host.until(() -> look().equals("title_bar_button_play_style")));
		assertTrue(host.until(() -> host.heard("recordStationStopListenEvent -> ok") == 1));

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(host.until(() -> look().equals("title_bar_button_stop_style")));
		// Hanging up plays again, opening the stream a second time.
		assertEquals(2, host.heard("STREAM /stream/station_31 -> playing"));
	}

	@Test
	public void offHookWhileBufferingEndsThePlayback() throws Exception {
		// on EDGE the player buffers until a faster network comes
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		launch();
		play.performClick();
		assertTrue(host.until(() -> look().matches("buffering \\d+%")));
		TelephonyManager phone = (TelephonyManager) host.playbackService.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		host.settle();
		// Going off hook during buffering takes the service out of the foreground.
		assertTrue(shadowOf(host.playbackService).isForegroundStopped());
		// after the call the station plays again when asked
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		host.playbackService.playStationStream("station_31", "Pride Rock");
		// Asking again after the call brings the service back to PREPARING, still on EDGE.
		assertTrue(host.until(() -> host.playbackService.getState() == PlayerState.PREPARING));
	}

	@Test
	public void aTapBeforeThePlaybackServiceConnectsIsIgnored() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, PrideviaTabWidget.class);
		// Built only through create, so the playback service is not yet connected when the button
		// is clicked; the click must not throw, and destroy ends the activity.
		ActivityController<PrideviaTabWidget> created = Robolectric.buildActivity(PrideviaTabWidget.class, main).create();
		created.get().findViewById(R.id.playButton).performClick();
		created.destroy();
	}
}
