/*
 * Drives the station screen on one station of the test server as two users, covering the on-air
 * view, the vote list, rockets and bombs, the artist page and the notice of a rocket going on air.
 * Helpers share the steps: tune signs in and opens the station by its link, tick advances the main
 * looper so the app's timed polls fire and then waits for their answers, and nextTrack rewinds the
 * server's on-air start so the current track is over. Where no request exposes what a test needs,
 * it reads or sets private fields by reflection, on the server state and on the activity's views
 * and controllers, so those field names must keep matching.
 */
package com.pridevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridevia.AppHost;
import com.pridevia.android.core.api.ApplyRocketRequest;
import com.pridevia.android.core.api.GetArtistTracksRequest;
import com.pridevia.android.core.api.GetCandidateTracksRequest;
import com.pridevia.android.core.api.GetFavoriteTracksRequest;
import com.pridevia.android.core.api.GetNumberRocketsBombsRequest;
import com.pridevia.android.core.api.GetOnAirTrackRequest;
import com.pridevia.android.core.api.GetOnDeckTracksRequest;
import com.pridevia.android.core.api.SetCurrentStationRequest;
import com.pridevia.android.core.api.Track;
import com.pridevia.controllers.AbstractPrideviaOnAirController;
import com.pridevia.controllers.VoteViewController;
import com.pridevia.radio.R;
import com.pridevia.tracklist.TrackListEntry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The station screen (on air, who's next, rockets and bombs, an artist's tracks) and the notice of
 * the user's rocket on air, as alex and sam use them on Pride Rock, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StationTest {

	/**
	 * One property list for every queue and artist query, so the same fields come back each time.
	 */
	private static final String[] PROPERTIES = GetFavoriteTracksRequest.DEFAULT_TRACK_PROPERTY_LIST;

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Signs the user in, starts the app and tunes Pride Rock by its link: the station screen. */
	private PrideviaStationActivity tune(String user, String password) throws Exception {
		host.signIn(user, password);
		PrideviaTabWidget tabs = host.launch();
		// The link switches the tabs to the station, whose activity is then the current one.
		host.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("jelliradio://station/station_31")));
		return (PrideviaStationActivity) tabs.getCurrentActivity();
	}

	/** Lets ms of the app's time pass (its polls run), then lets the answers come in. */
	private void tick(long ms) throws InterruptedException {
		// idleFor runs the main-thread tasks due within ms, which fires the polls; settle then
		// waits up to 500 ms for their requests to return.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.settle(500);
	}

	/** The stand-in's on-air track runs out now: the next one starts, with all its time ahead. */
	private void nextTrack() {
		Object state = host.server.state();
		// Held on the state object, so this read and write run under the same monitor as any
		// server code that synchronizes on it.
		synchronized (state) {
			Object station = ((Map<?, ?>) ReflectionHelpers.getField(state, "stations")).get("station_31");
			int seconds = ReflectionHelpers.getField(ReflectionHelpers.getField(station, "onAir"), "seconds");
			// Putting the start one track length in the past ends the track: for a 180 s track the
			// start becomes 180000 ms ago, so the next poll sees the following one.
			ReflectionHelpers.setField(station, "onAirStart", System.currentTimeMillis() - seconds * 1000L);
		}
	}

	private Track onAir() throws Exception {
		return host.request(new GetOnAirTrackRequest("station_31")).onAirTrack;
	}

	private List<Track> queue() throws Exception {
		// On-deck tracks first, then the candidates, as the list shows them; copying into a new
		// list keeps addAll off the response's own list.
		List<Track> queue = new ArrayList<Track>(host.request(new GetOnDeckTracksRequest(PROPERTIES, "station_31")).onDeckTracks);
		queue.addAll(host.request(new GetCandidateTracksRequest(1, 15, PROPERTIES, "station_31")).candidateTracks);
		return queue;
	}

	/**
	 * Returns null once the identity is no longer queued.
	 */
	private Track queued(String identity) throws Exception {
		for (Track t : queue()) {
			if (t.identity.equals(identity)) {
				return t;
			}
		}
		return null;
	}

	private static String favourites(List<Track> tracks) {
		StringBuilder sb = new StringBuilder();
		for (Track t : tracks) {
			// Joins each track's favorited flag in order, so two lists compare flag by flag: two
			// tracks give "true false ".
			sb.append(t.favorited).append(' ');
		}
		return sb.toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Swipes from on air to the vote page. */
	private ExpandableListView votePage(Activity station) throws InterruptedException {
		ViewPager pager = (ViewPager) station.findViewById(R.id.viewPager);
		// The vote page is the pager item after on air.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		host.settle(500);
		return (ExpandableListView) ((View) ReflectionHelpers.getField(station, "voteView")).findViewById(android.R.id.list);
	}

	/** The list's row of the track, scrolled into view. */
	private View row(ExpandableListView list, Track track) throws InterruptedException {
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			Object entry = list.getExpandableListAdapter().getGroup(i);
			if (entry instanceof TrackListEntry && ((TrackListEntry) entry).identity.equals(track.identity)) {
				// Selecting the group scrolls it into view; only visible rows are children, so the
				// flat position minus the first visible one indexes the row.
				list.setSelectedGroup(i);
				host.settle(300);
				return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)) - list.getFirstVisiblePosition());
			}
		}
		return null;
	}

	/** Taps the track's row: its tray opens below it. */
	private View tray(ExpandableListView list, Track track) throws InterruptedException {
		View row = row(list, track);
		int position = list.getPositionForView(row);
		// Clicks with the row's position and id, as a tap would.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		host.settle(300);
		for (int i = 0; i < list.getChildCount(); i++) {
			// The first child holding a rocket button is taken as the opened tray.
			if (list.getChildAt(i).findViewById(R.id.rocketButton) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void onAirShowsTheTrackAndTakesRocksSucksAndTheHeart() throws Exception {
		PrideviaStationActivity station = tune("alex", "rainbow1");
		View fte = station.findViewById(R.id.fteOverlay);
		// The first-time overlay stays until its button is pressed, and the dismissal is stored in
		// shared preferences.
		assertEquals(View.VISIBLE, fte.getVisibility());
		station.findViewById(R.id.fteButton).performClick();
		assertEquals(View.GONE, fte.getVisibility());
		assertTrue(host.app.getSharedPreferences(PrideviaApplicationProperties.FILE_NAME, 0).getBoolean("com.pridevia.android.core.hasSeenFTE", false));
		// the next track starts; the poll every 5 s shows it, the listeners and alex's rockets
		nextTrack();
		// One 5 s tick fires one on-air poll.
		tick(5000);
		Track track = onAir();
		View onAir = ReflectionHelpers.getField(station, "onAirView");
		assertEquals(track.title, text(onAir, R.id.songName));
		assertEquals(track.artist, text(onAir, R.id.artistName));
		assertTrue(AppHost.screen(station), AppHost.screen(station).contains("[Who's next? (1 online)]"));
		assertEquals(5, PrideviaUserProperties.getInstance().getCurrentNumRockets());
		// rocks moves the meter at once, and checks the mini view's button too
		RockmeterView meter = (RockmeterView) onAir.findViewById(R.id.rockmeter);
		onAir.findViewById(R.id.rocksButton).performClick();
		// A rock moves the meter to 20 at once, before the server answers.
		assertEquals(20, meter.getRockValue());
		View mini = ReflectionHelpers.getField(station, "miniOnAirView");
		assertTrue(((CompoundButton) mini.findViewById(R.id.rocksButton)).isChecked());
		tick(5000);
		// After the next poll the server's popularity matches what the meter showed.
		assertEquals(20, onAir().onAirPopularity);
		// sucks takes the rock back and adds a suck
		onAir.findViewById(R.id.sucksButton).performClick();
		// Switching to sucks goes from +20 to -20: the rock is withdrawn and a suck applied.
		assertEquals(-20, meter.getRockValue());
		assertFalse(((CompoundButton) mini.findViewById(R.id.rocksButton)).isChecked());
		tick(5000);
		assertEquals(-1, onAir().onAirVote);
		// The poll keeps the meter where the vote put it.
		assertEquals(-20, meter.getRockValue());
		// the heart adds the track to alex's favourites, or takes it out
		CompoundButton heart = (CompoundButton) onAir.findViewById(R.id.onAirFavoritesButton);
		// The heart starts in the track's favourite state; two clicks return the server to it.
		assertEquals(track.favorited, heart.isChecked());
		heart.performClick();
		host.settle();
		assertEquals(!track.favorited, onAir().favorited);
		heart.performClick();
		host.settle();
		assertEquals(track.favorited, onAir().favorited);
	}

	@Test
	public void rockmeterHoldsAtItsEndsAndFeaturedTracksShowHitAndMiss() throws Exception {
		PrideviaStationActivity station = tune("alex", "rainbow1");
		// the screen paused: its poll no longer brings the station's own track back
		host.launcher.pause();
		AbstractPrideviaOnAirController controller = ReflectionHelpers.getField(station, "onAirController");
		View onAir = ReflectionHelpers.getField(station, "onAirView");
		RockmeterView meter = (RockmeterView) onAir.findViewById(R.id.rockmeter);
		ImageView overlay = (ImageView) onAir.findViewById(R.id.albumArtOverlay);
		int[][] cases = {
				// popularity, my vote on the server, button (1 rocks, -1 sucks), meter
				{90, 0, 1, 100}, {-90, 0, -1, -100}, {0, -1, 1, 40}, {0, 1, -1, -40}, {30, 1, 1, 10}};
		// With a step of 20 each case follows: 90 plus a rock would be 110 and holds at 100, 0
		// with a suck on the server then rocks reads 40 (undo +20, rock +20), and 30 with a rock
		// then rocks again takes it back to 10.
		for (int[] c : cases) {
			// Resets the view between cases, so one case's buttons and meter do not carry over.
			controller.clearView();
			Track t = new Track.Builder().setIdentity("t").setMediaType("track").setOnAirPopularity(c[0]).setOnAirVote(c[1])
					.setOnAirPopularitySensitivityForPositivePopularity(20).setOnAirPopularitySensitivityForNegativePopularity(20)
					.build();
			controller.onTrackChanged(t, 0);
			controller.update(t, System.currentTimeMillis());
			// the buttons show the vote; tapping the checked one takes it back
			controller.getRocksButton().setChecked(c[1] == 1);
			controller.getSucksButton().setChecked(c[1] == -1);
			onAir.findViewById(c[2] == 1 ? R.id.rocksButton : R.id.sucksButton).performClick();
			assertEquals(c[3], meter.getRockValue());
			// The full icons show only at the ends, 100 and -100.
			assertEquals(c[3] == 100, onAir.findViewById(R.id.fullRocksIcon).getVisibility() == View.VISIBLE);
			assertEquals(c[3] == -100, onAir.findViewById(R.id.fullSucksIcon).getVisibility() == View.VISIBLE);
		}
		// at full rocks the pulse is followed by the full-rocks picture (once the votes above are answered)
		host.settle();
		controller.clearView();
		// Popularity is already 100, so the rock lands at full rocks.
		Track full = new Track.Builder().setIdentity("t").setMediaType("track").setOnAirPopularity(100).build();
		controller.onTrackChanged(full, 0);
		controller.update(full, System.currentTimeMillis());
		onAir.findViewById(R.id.rocksButton).performClick();
		// The first overlay is the rocks pulse; after 2.5 s it gives way to the full-rocks
		// picture.
		assertEquals(R.drawable.rocks_overlay, shadowOf(overlay.getDrawable()).getCreatedFromResId());
		tick(2500);
		assertEquals(R.drawable.full_rocks_2, shadowOf(overlay.getDrawable()).getCreatedFromResId());
		// a featured track hides the meter and votes hit or miss
		controller.clearView();
		Track featured = new Track.Builder(full).setFeatured(true).build();
		controller.onTrackChanged(featured, 0);
		assertEquals(View.INVISIBLE, meter.getVisibility());
		assertEquals(R.drawable.hit_button, shadowOf(controller.getRocksButton().getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.miss_button, shadowOf(controller.getSucksButton().getBackground()).getCreatedFromResId());
		onAir.findViewById(R.id.sucksButton).performClick();
		assertEquals(R.drawable.miss_overlay, shadowOf(overlay.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void whosNextListsTheQueueAndTakesVotes() throws Exception {
		// Ended before tuning, so the app starts on a fresh track and queue.
		nextTrack();
		PrideviaStationActivity station = tune("alex", "rainbow1");
		ExpandableListView list = votePage(station);
		// the three on deck, a line, then the candidates
		List<Track> queue = queue();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			Object entry = list.getExpandableListAdapter().getGroup(i);
			shown.add(entry instanceof TrackListEntry ? ((TrackListEntry) entry).staticData.title : "line");
		}
		List<String> expected = new ArrayList<String>();
		for (Track t : queue) {
			expected.add(t.title);
		}
		// The separator sits after the three on-deck tracks, at index 3.
		expected.add(3, "line");
		assertEquals(expected, shown);
		// +1, then -1, then -1 again clears the vote (on a candidate that is no featured cover)
		Track candidate = queue.get(queue.get(3).featured ? 4 : 3);
		View row = row(list, candidate);
		assertEquals(candidate.title, text(row, R.id.songName));
		assertEquals(candidate.artist, text(row, R.id.artistName));
		row.findViewById(R.id.vote_plus_one).performClick();
		host.settle();
		assertEquals("Score: 1", text(row, R.id.songScore));
		assertEquals(1, queued(candidate.identity).vote);
		assertEquals(1, queued(candidate.identity).score);
		row.findViewById(R.id.vote_minus_one).performClick();
		host.settle();
		// A -1 after a +1 replaces the vote: the shown score drops from 1 to 0, the plus button is
		// unchecked and the stored vote is -1.
		assertEquals("Score: 0", text(row, R.id.songScore));
		assertFalse(((CompoundButton) row.findViewById(R.id.vote_plus_one)).isChecked());
		assertEquals(-1, queued(candidate.identity).vote);
		row.findViewById(R.id.vote_minus_one).performClick();
		host.settle();
		// A second -1 on the same row clears the vote to 0.
		assertEquals(0, queued(candidate.identity).vote);
		// the list asks for the station it shows, whatever station the server last had for alex
		host.request(new SetCurrentStationRequest("station_33"));
		host.settle(1000);
		tick(5000);
		tick(5000);
		// After two polls the list still shows this station's queue, with its head unchanged.
		assertEquals(queue.get(0).identity, ((TrackListEntry) list.getExpandableListAdapter().getGroup(0)).identity);
	}

	@Test
	public void rocketAndBombFromTheQueueUntilNoneAreLeft() throws Exception {
		final List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
		// Every sound lasts 400 ms, so a 3 s tick plays each to its end; each player's shadow is
		// recorded in creation order.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		nextTrack();
		// sam has 2 rockets and 1 bomb
		PrideviaStationActivity station = tune("sam", "rainbow2");
		ExpandableListView list = votePage(station);
		List<Track> queue = queue();
		// Index 4 is the second candidate, after the three on-deck tracks.
		View tray = tray(list, queue.get(4));
		assertEquals("2", text(tray, R.id.numRocketsRemaining));
		assertEquals("1", text(tray, R.id.numBombsRemaining));
		CompoundButton rocket = (CompoundButton) tray.findViewById(R.id.rocketButton);
		rocket.performClick();
		// The button animates while the rocket is sent.
		assertTrue(rocket.getBackground() instanceof AnimationDrawable);
		tick(3000);
		assertEquals(R.raw.rocket, sounds.get(0).getSourceResId());
		// the sound played to its end, and its player was given back
		assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState());
		Vibrator vibrator = (Vibrator) station.getSystemService(Context.VIBRATOR_SERVICE);
		// The rocket also vibrates the device for 300 ms.
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		// the rocket flew off over the screen's panel
		View panel = ((VoteViewController) ReflectionHelpers.getField(station, "voteController")).getOverlayPanel();
		assertEquals(1, shadowOf(panel).getAnimations().size());
		// the rocketed track plays next
		assertEquals(1, host.request(new GetNumberRocketsBombsRequest("station_31")).numRockets);
		assertEquals(1, PrideviaUserProperties.getInstance().getCurrentNumRockets());
		// The rocketed track moves to the head of the queue with the user's id as rocketer.
		Track rocketed = queue().get(0);
		assertEquals(queue.get(4).identity, rocketed.identity);
		assertEquals("user_2", rocketed.rocketerIdentity);
		// the bomb
		tray = tray(list, queue.get(5));
		tray.findViewById(R.id.bombButton).performClick();
		tick(3000);
		assertEquals(R.raw.bomb, sounds.get(1).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.END, sounds.get(1).getState());
		assertEquals(0, host.request(new GetNumberRocketsBombsRequest("station_31")).numBombs);
		// a bombed track sinks to the bottom
		List<Track> after = queue();
		// The bombed track is now the last in the queue.
		assertEquals(queue.get(5).identity, after.get(after.size() - 1).identity);
		// none left: the count shows 0 and the button no longer fires
		tick(5000);
		// After a poll the counts refresh to one rocket and no bombs, so only the bomb button is
		// disabled.
		tray = tray(list, queue.get(3));
		assertEquals("1", text(tray, R.id.numRocketsRemaining));
		assertEquals("0", text(tray, R.id.numBombsRemaining));
		assertTrue(tray.findViewById(R.id.rocketButton).isEnabled());
		assertFalse(tray.findViewById(R.id.bombButton).isEnabled());
	}

	@Test
	public void anArtistsTracksFromTheQueueAllAddedToFavourites() throws Exception {
		nextTrack();
		PrideviaStationActivity station = tune("sam", "rainbow2");
		ExpandableListView list = votePage(station);
		Track track = queue().get(0);
		tray(list, track).findViewById(R.id.moreInfo).performClick();
		Intent link = shadowOf(host.app).getNextStartedActivity();
		// More info opens an artist link built from the track's artistUrlName.
		assertEquals("jelliradio://artist/" + track.artistUrlName, link.getDataString());
		host.deliver(link);
		Activity search = host.launcher.get().getCurrentActivity();
		List<Track> tracks = host.request(new GetArtistTracksRequest(track.artistUrlName, GetArtistTracksRequest.DEFAULT_TRACK_PROPERTY_LIST,
				"station_31")).tracks;
		String screen = AppHost.screen(search);
		// The header shows the artist, the station with the track count and More, then the first
		// track's album and title.
		assertTrue(screen, screen.startsWith("[" + track.artist + "] [on Pride Rock (" + tracks.size() + ")] [More] [" + tracks.get(0).album
				+ "] [" + tracks.get(0).title + "]"));
		// more than the limit of 60 tracks: none is added
		Object controller = ReflectionHelpers.getField(search, "tracksForArtistController");
		// numResults is what the add-all limit checks; 61 trips it without needing 61 real tracks.
		ReflectionHelpers.setField(controller, "numResults", 61);
		search.findViewById(R.id.addAllFavoritesArtistSearchMenuButton).performClick();
		// The popup's image confirms adding them all.
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.image).performClick();
		host.settle();
		assertEquals("Too many tracks to favorite!", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastLabel)).getText());
		// Refused: every favourite flag is as it was.
		assertEquals(favourites(tracks), favourites(host.request(new GetArtistTracksRequest(track.artistUrlName, PROPERTIES, "station_31")).tracks));
		ReflectionHelpers.setField(controller, "numResults", tracks.size());
		search.findViewById(R.id.addAllFavoritesArtistSearchMenuButton).performClick();
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.image).performClick();
		host.settle();
		// Accepted: no track of the artist is left unfavourited.
		assertFalse(favourites(host.request(new GetArtistTracksRequest(track.artistUrlName, PROPERTIES, "station_31")).tracks).contains("false"));
	}

	@Test
	public void myRocketGoingOnAirIsAnnouncedNotAnothers() throws Exception {
		// alex rockets a track, then sam one, which plays first
		host.signIn("alex", "rainbow1");
		List<Track> queue = queue();
		// Requests between sign-ins run as whichever user signed in last.
		host.request(new ApplyRocketRequest(queue.get(4).identity, "station_31"));
		host.signIn("sam", "rainbow2");
		host.request(new ApplyRocketRequest(queue.get(5).identity, "station_31"));
		PrideviaStationActivity station = tune("alex", "rainbow1");
		nextTrack();
		tick(5000);
		assertEquals("sam", onAir().onAirRocketerUserName);
		// Another user's rocket going on air raises no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		nextTrack();
		tick(5000);
		ShadowAlertDialog notice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Your rocket is now playing on Pride Rock\n\n" + queue.get(4).title + " by " + queue.get(4).artist,
				notice.getMessage().toString());
		// the same track polled again is no news
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		tick(5000);
		// The same dialog object proves no new notice was built on the repeat poll.
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		// on air shows alex as the rocketer; a long press on the photo opens his favourites
		View onAir = ReflectionHelpers.getField(station, "onAirView");
		assertEquals("alex", text(onAir, R.id.onAirUserDisplayName));
		// A long press on the rocketer's photo opens that user's favourites with the display name
		// as an extra.
		onAir.findViewById(R.id.onAirUserProfileImage).performLongClick();
		Intent link = shadowOf(host.app).getNextStartedActivity();
		assertEquals("jelliradio://favorites/user_1", link.getDataString());
		assertEquals("alex", link.getStringExtra("userDisplayName"));
	}

	@Test
	public void theOnAirTimeCountsDownOnceASecondWhenTheScreenIsBackWithinASecond() throws Exception {
		PrideviaStationActivity station = tune("alex", "rainbow1");
		station.findViewById(R.id.fteButton).performClick();
		nextTrack();
		tick(5000);
		// A pause and a quick resume must not leave a second countdown running.
		host.launcher.pause();
		host.launcher.resume();
		host.settle();
		AtomicInteger remaining = ReflectionHelpers.getField(ReflectionHelpers.getField(station, "onAirController"), "onAirTimeRemaining");
		int before = remaining.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Three seconds may take at most 3 off the counter; a second running timer would take
		// about twice that.
		assertTrue(before + " to " + remaining.get(), before - remaining.get() <= 3);
	}

	@Test
	public void theRocketPollRunsOnceWhenTheAppIsBackWithinAPoll() throws Exception {
		host.signIn("alex", "rainbow1");
		host.launch();
		host.launcher.pause();
		host.launcher.resume();
		host.settle();
		// heard counts the requests of that name the server has received so far.
		int before = host.heard("getGameTracks");
		tick(10000);
		// Over 10 s at most two rocket polls may arrive; a poll doubled by the resume would push
		// the count higher.
		assertTrue(before + " then " + host.heard("getGameTracks"), host.heard("getGameTracks") - before <= 2);
	}
}
