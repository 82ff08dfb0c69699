/*
 * Opens the favourites, history and search screens from the launcher menu or from delivered link
 * intents, and compares each screen's text from AppHost.screen with what the server holds.
 * launchAt first makes the server record a current station, so the app starts on it. Assertions
 * use startsWith or contains where the tail of a screen depends on rows past the first. Each test
 * gets a fresh host from setUp, closed in tearDown.
 */
package com.pridevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridevia.AppHost;
import com.pridevia.android.core.api.GetFavoriteTracksRequest;
import com.pridevia.android.core.api.SetCurrentStationRequest;
import com.pridevia.android.core.api.Track;
import com.pridevia.radio.R;
import com.pridevia.tracklist.TrackListEntry;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Favourites, history and search, opened from the launcher's menu and links as alex uses them,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackListScreensTest {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** alex signs in again, and the server gives back the station he listened to last time. */
	private PrideviaTabWidget launchAt(String station) throws Exception {
		// The first sign-in lets the station request run as the user. The second brings the stored
		// station back in the sign-in reply before launch reads it.
		host.signIn("alex", "rainbow1");
		host.request(new SetCurrentStationRequest(station));
		host.signIn("alex", "rainbow1");
		return host.launch();
	}

	/**
	 * Clicks the tab at index and settles so the tab's content has loaded before it is read.
	 */
	private void tab(Activity a, int index) throws InterruptedException {
		((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
		host.settle();
	}

	private static String toast() {
		// Reads the custom label of the latest toast. It throws a NullPointerException if no toast
		// was shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastLabel)).getText().toString();
	}

	@Test
	public void favouritesOnThisStationAndAllThenVoteForAll() throws Exception {
		launchAt("station_31");
		Activity favorites = host.menu(R.id.favoritesItem);
		// Bright Avenue is a featured track: its row is its cover
		String screen = AppHost.screen(favorites);
		// The title counts two favourites, and the first row follows the tab labels and the vote
		// button.
		assertTrue(screen, screen.startsWith("[Favorites for Pride Rock (2)] [All] [This Station] [Vote for all] [Harbor Lights]"));
		tab(favorites, 0);
		screen = AppHost.screen(favorites);
		assertTrue(screen, screen.startsWith("[All Favorites (2)] [All] [This Station] [Harbor Lights]"));
		tab(favorites, 1);
		// Tab 1 is This Station, the tab that shows the Vote for all button.
		favorites.findViewById(R.id.voteForAllButton).performClick();
		host.settle();
		assertEquals("Voted for all favorites!", toast());
		// the stand-in has alex's +1 on each favourite in the queue (not on the one on air)
		int votes = 0;
		// Fetches the first page of 15 favourites for station_31 straight from the server.
		for (Track t : host.request(new GetFavoriteTracksRequest(1, 15, GetFavoriteTracksRequest.DEFAULT_SORT_BY, true,
				GetFavoriteTracksRequest.DEFAULT_TRACK_PROPERTY_LIST, "station_31")).tracks) {
			// Each rocketable track must carry exactly one vote and every other track none.
			// Requiring votes > 0 afterwards keeps the check from passing when no track was
			// rocketable.
			assertEquals(t.rocketable ? 1 : 0, t.vote);
			votes += t.vote;
		}
		assertTrue(votes > 0);
	}

	@Test
	public void anotherUsersFavouritesThroughTheirLink() throws Exception {
		PrideviaTabWidget tabs = launchAt("station_31");
		// The display name travels as an extra, and the screen title is built from it.
		host.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("jelliradio://favorites/user_2")).putExtra("userDisplayName", "sam"));
		Activity favorites = tabs.getCurrentActivity();
		// none of sam's favourites plays on Pride Rock: the list shows its empty view
		assertEquals("[sam's Favs on Pride Rock (0)] [All] [This Station] [Vote for all] ", AppHost.screen(favorites));
		ExpandableListView list = (ExpandableListView) favorites.findViewById(android.R.id.list);
		// Zero tracks show the list's empty view instead of rows.
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
		// one's own list after sam's, and sam's again over it: each shows only its user's tracks
		tabs.onBackPressed();
		String screen = AppHost.screen(host.menu(R.id.favoritesItem));
		assertTrue(screen, screen.startsWith("[Favorites for Pride Rock (2)] [All] [This Station] [Vote for all] [Harbor Lights]"));
		host.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("jelliradio://favorites/user_2")).putExtra("userDisplayName", "sam"));
		// The assertion reads the same favorites activity, so the second link reuses the open
		// screen and swaps in the other user's list.
		assertEquals("[sam's Favs on Pride Rock (0)] [All] [This Station] [Vote for all] ", AppHost.screen(favorites));
		tab(favorites, 0);
		screen = AppHost.screen(favorites);
		assertTrue(screen, screen.startsWith("[sam's Favorites (2)] [All] [This Station] [Windowsill] [Juniper Vale]"));
		assertTrue(screen, screen.contains("[Sugar Static] [Kite Parade]"));
	}

	@Test
	public void historyListsThePlaysOfTheLast24HoursPageByPage() throws Exception {
		launchAt("station_33");
		Activity history = host.menu(R.id.historyItem);
		assertTrue(AppHost.screen(history).startsWith("[History: Last plays on Night Pulse] "));
		// Night Pulse played a track an hour for 30 hours before its last few: pages of 15 reach
		// back to the play of 23 hours ago, and no further
		ExpandableListAdapter rows = ((ExpandableListView) history.findViewById(android.R.id.list)).getExpandableListAdapter();
		int n = rows.getGroupCount();
		// More than one page of 15, yet fewer than all 30 hourly plays, so paging stops before the
		// oldest plays.
		assertTrue("rows: " + n, n > 15 && n < 30);
		// lastPlayTime is parsed as GMT in "yyyy-MM-dd HH:mm:ss" form.
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The last group is the oldest play loaded.
		long age = System.currentTimeMillis() - gmt.parse(((TrackListEntry) rows.getGroup(n - 1)).lastPlayTime).getTime();
		// 23 h = 82,800,000 ms and 24 h = 86,400,000 ms. The oldest play shown must fall between
		// them: inside the last day, but no more than an hour inside it.
		assertTrue("age: " + age, age > 23 * 3600000L && age < 24 * 3600000L);
	}

	@Test
	public void searchTracksAndArtistsThenOpenAnArtist() throws Exception {
		PrideviaTabWidget tabs = launchAt("station_31");
		Activity search = host.menu(R.id.searchItem);
		// an empty keyword finds everything; search opens on its Artists tab
		assertEquals("[4 artists on Pride Rock] [Tracks] [Artists] [The Lavender Lines] [Kite Parade] [Neon Harbor] [Juniper Vale] ",
				AppHost.screen(search));
		tab(search, 0);
		assertTrue(AppHost.screen(search).startsWith("[12 songs on Pride Rock] [Tracks] [Artists] "));
		((EditText) search.findViewById(R.id.searchTracksBox)).setText("neon");
		host.settle();
		String screen = AppHost.screen(search);
		assertTrue(screen, screen.startsWith("[Found 3 songs on Pride Rock] [neon] [Tracks] [Artists] [Harbor Lights] [Neon Harbor]"));
		tab(search, 1);
		assertEquals("[Found 1 artists on Pride Rock] [neon] [Tracks] [Artists] [Neon Harbor] ", AppHost.screen(search));
		((ListView) search.findViewById(R.id.artistList)).getChildAt(0).findViewById(R.id.artistContainer).performClick();
		// Robolectric records started activities instead of launching them, so the test takes the
		// artist link and delivers it itself.
		Intent link = shadowOf(host.app).getNextStartedActivity();
		assertEquals("jelliradio://artist/neon-harbor", link.getDataString());
		host.deliver(link);
		// The link is handled by the search screen already open, which retitles its track list
		// with the artist's name.
		assertEquals(search, tabs.getCurrentActivity());
		assertEquals("Neon Harbor", ((TextView) search.findViewById(R.id.searchTracksTitleView)).getText().toString());
		// Back leaves the artist view and restores the earlier search results.
		search.onBackPressed();
		host.settle();
		assertEquals("[Found 1 artists on Pride Rock] [neon] [Tracks] [Artists] [Neon Harbor] ", AppHost.screen(search));
	}
}
