/*
 * Drives the station tuner tab after the host signs a user in and launches the tab widget, and
 * checks its four tabs by reading the rows each ExpandableListView has laid out. Helpers find a
 * row by its text, tap or long-press it, and then call host.settle so queued work and server
 * replies land before the next assertion. The tall-screen qualifier matters because row, names and
 * the child counts only see rows that are laid out. Each test starts from a fresh host built in
 * setUp and closed in tearDown.
 */
package com.pridevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pridevia.AppHost;
import com.pridevia.android.core.api.AddStationFavoriteRequest;
import com.pridevia.android.core.api.GetTunerStateRequest;
import com.pridevia.android.core.api.ListenEventRequest;
import com.pridevia.radio.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J6, the station tuner, as alex (station_31 is his favourite; KPRD-FM and KSPC-FM are on the air).
 * A tall screen shows every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class StationTunerTest {

	private AppHost host;
	private PrideviaTabWidget tabs;
	/**
	 * The tuner tab's activity, fetched once in setUp. list and names look views up through it, so
	 * they keep reading the tuner's views even after a tap moves the widget to another tab.
	 */
	private StationTunerTabActivity tuner;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.signIn("alex", "rainbow1");
		tabs = host.launch();
		// The cast holds only because launch opens on the tuner tab. Any other first tab fails
		// every test here with a ClassCastException.
		tuner = (StationTunerTabActivity) tabs.getCurrentActivity();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void fourTabsListTheStationsAndGenresOpenOneAtATime() throws Exception {
		// Three rows, one for each station the server returns, as GameServiceTest also counts.
		assertEquals(3, list(R.id.allStationsList).getChildCount());
		View prideRock = row(list(R.id.allStationsList), R.id.stationName, "Pride Rock");
		assertEquals(View.VISIBLE, prideRock.findViewById(R.id.onAirLabel).getVisibility());
		assertTrue(((TextView) prideRock.findViewById(R.id.onAirTitleLabel)).getText().length() > 0);
		assertEquals("Rock", ((TextView) prideRock.findViewById(R.id.genreLabels)).getText());
		openTab(1);
		assertEquals("[Pride Rock]", names());
		openTab(2);
		// The two stations on this tab may come in either order, so both orders are accepted.
		assertTrue(names().equals("[Spectrum Pop] [Pride Rock]") || names().equals("[Pride Rock] [Spectrum Pop]"));
		openTab(3);
		ExpandableListView genres = list(R.id.genresList);
		assertEquals("[Electronic] [Pop] [Rock]", names());
		// Tapping a genre header expands it, so its stations are listed right after it.
		tap(genres, R.id.genreLabel, "Pop");
		assertEquals("[Electronic] [Pop] [Spectrum Pop] [Night Pulse] [Rock]", names());
		// Opening Rock closes Pop: its two stations disappear and only Rock's station follows
		// Rock, which is the one-at-a-time rule.
		tap(genres, R.id.genreLabel, "Rock");
		assertEquals("[Electronic] [Pop] [Rock] [Pride Rock]", names());
		// a station under a genre tunes like one in the lists
		tap(genres, R.id.stationName, "Pride Rock");
		// Tuning switches the widget to its "vote" tab and stores the chosen identity in the
		// user-properties singleton.
		assertEquals("vote", tabs.getCurrentTabTag());
		assertEquals("station_31", PrideviaUserProperties.getInstance().getCurrentStationIdentity());
	}

	@Test
	public void longPressAddsAndRemovesAFavourite() throws Exception {
		ExpandableListView all = list(R.id.allStationsList);
		longPress(all, "Spectrum Pop");
		// The long press opens a popup window, and clicking its image toggles the favourite;
		// settle then lets the request reach the server.
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.image).performClick();
		host.settle();
		assertEquals(View.VISIBLE, row(all, R.id.stationName, "Spectrum Pop").findViewById(R.id.favoritesImageLabel).getVisibility());
		// Checked on the server through a fresh tuner-state request, not only through the row's
		// icon.
		assertTrue(favorited("station_32"));
		openTab(1);
		assertTrue(names().contains("Spectrum Pop"));

		// station_31 was a favourite from the start, so removing it leaves only the station added
		// above.
		longPress(list(R.id.favoritesList), "Pride Rock");
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.image).performClick();
		host.settle();
		assertEquals("[Spectrum Pop]", names());
		assertFalse(favorited("station_31"));
	}

	@Test
	public void tapTunesTheStationAndShowsItsOnAirPage() throws Exception {
		tap(list(R.id.allStationsList), R.id.stationName, "Pride Rock");
		assertEquals("vote", tabs.getCurrentTabTag());
		Activity station = tabs.getCurrentActivity();
		assertTrue(((CompoundButton) station.findViewById(R.id.onAirIcon)).isChecked());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.onAirLabel).getVisibility());
		// the server keeps the station the user is on
		assertEquals("station_31", host.signIn("alex", "rainbow1").stationIdentity);

		// a swipe to the page left of On Air (the pages go round), then Back to the tuner and on
		// to another station
		((ViewPager) station.findViewById(R.id.viewPager)).setCurrentItem(0, false);
		host.settle(200);
		// Item 0 is the chat page; its checked icon shows the pager really moved off On Air.
		assertTrue(((CompoundButton) station.findViewById(R.id.chatIcon)).isChecked());
		tabs.onBackPressed();
		host.settle(200);
		assertEquals("stationTuner", tabs.getCurrentTabTag());
		tap(list(R.id.allStationsList), R.id.stationName, "Night Pulse");
		assertEquals("vote", tabs.getCurrentTabTag());
		assertTrue(((CompoundButton) station.findViewById(R.id.onAirIcon)).isChecked());
		// station_33 is not among the broadcasting stations, so the On Air label is hidden instead
		// of shown.
		assertEquals(View.INVISIBLE, tabs.findViewById(R.id.onAirLabel).getVisibility());
		assertEquals("station_33", host.signIn("alex", "rainbow1").stationIdentity);
	}

	@Test
	public void everyTenSecondsTheTunerTakesUpTheServersState() throws Exception {
		// Night Pulse gets a listener and becomes a favourite elsewhere.
		host.request(new ListenEventRequest("station_33"));
		host.request(new AddStationFavoriteRequest("station_33"));
		openTab(1);
		assertEquals("[Pride Rock]", names());
		// Advances the main looper's clock by one poll interval so the tuner's scheduled refresh
		// runs without real waiting; settle then lets its reply land.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StationTunerTabActivity.POLL_UPDATE_STATIONS_INTERVAL));
		host.settle();
		assertTrue(names().contains("Night Pulse") && names().contains("Pride Rock"));
		openTab(0);
		// the most listened station comes first
		assertTrue(names().startsWith("[Night Pulse]"));
		// "1" is the single listen event sent at the start of this test.
		assertEquals("1", ((TextView) row(list(R.id.allStationsList), R.id.stationName, "Night Pulse").findViewById(R.id.numOnlineUsers)).getText());
	}

	/**
	 * Reads the flag from a new tuner-state request. An identity missing from the map makes get
	 * return null and this line throw a NullPointerException.
	 */
	private boolean favorited(String station) throws Exception {
		return host.request(new GetTunerStateRequest(null)).tunerState.stationIdentityStationMap.get(station).favorited;
	}

	private ExpandableListView list(int id) {
		return (ExpandableListView) tuner.findViewById(id);
	}

	private void openTab(int i) throws InterruptedException {
		tuner.getTabHost().getTabWidget().getChildTabViewAt(i).performClick();
		host.settle(200);
	}

	/** The station names the open tab lists, in order. */
	private String names() {
		StringBuilder sb = new StringBuilder();
		// Assumes each tab's content view holds its list as its first child.
		ExpandableListView l = (ExpandableListView) ((ViewGroup) tuner.getTabHost().getCurrentView()).getChildAt(0);
		for (int i = 0; i < l.getChildCount(); i++) {
			View name = l.getChildAt(i).findViewById(R.id.stationName);
			View genre = l.getChildAt(i).findViewById(R.id.genreLabel);
			// A row is either a station row or a genre header, and whichever label it has supplies
			// the text. A row with neither label would throw here.
			TextView t = (TextView) (name != null ? name : genre);
			// Joins the names as "[A] [B]", with a space before every bracket but the first, which
			// is the form the assertions compare.
			sb.append(sb.length() > 0 ? " [" : "[").append(t.getText()).append(']');
		}
		return sb.toString();
	}

	/**
	 * Searches only laid-out children, so a row scrolled off screen is reported as not listed.
	 */
	private static View row(ExpandableListView list, int textId, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(textId);
			if (t != null && text.contentEquals(t.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " is not listed");
	}

	private void tap(ExpandableListView list, int textId, String text) throws InterruptedException {
		View row = row(list, textId, text);
		// The position comes from the view and the item id from that position, so the click
		// carries the same id a real tap would pass to the listeners.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		host.settle();
	}

	/** A finger held on the row past the long-press time. */
	private void longPress(ExpandableListView list, String station) throws InterruptedException {
		View row = row(list, R.id.stationName, station);
		// The centre of the row, in the list's coordinates, which are the coordinates
		// dispatchTouchEvent expects.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idles past the tap timeout and then the long-press timeout so the list's long-press
		// callback fires before ACTION_UP arrives. Without this the gesture would count as a plain
		// tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
		// The up event keeps the original down time, so it ends the same gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		host.settle(200);
	}

	@Test
	public void anUpdateWithAnotherStationInPlaceOfOneListsTheNewSet() throws Exception {
		StationTunerListAdapter all = (StationTunerListAdapter) list(R.id.allStationsList).getExpandableListAdapter();
		List<PrideviaStation> stations = new ArrayList<PrideviaStation>();
		for (StationTunerListEntry entry : all.getStationList()) {
			stations.add(entry.getStation());
		}
		// The first station is dropped and a new one appended, so the list holds as many stations
		// as before but a different set.
		String gone = stations.remove(0).getName();
		PrideviaStation added = new PrideviaStation();
		added.setIdentity("station_34");
		added.setName("Morning Glow");
		stations.add(added);
		all.onUpdateAllStationList(stations);
		all.notifyDataSetChanged();
		host.settle(200);
		// 3 − 1 + 1 = 3 groups. The message in the next assertion prints the listed names if it
		// fails.
		assertEquals(3, all.getGroupCount());
		assertTrue(names(), names().contains("Morning Glow") && !names().contains(gone));
	}
}
