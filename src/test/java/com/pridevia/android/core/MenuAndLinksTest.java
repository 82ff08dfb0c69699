/*
 * Signs in before each test, then drives the title bar's menu and ACTION_VIEW links into
 * PrideviaTabWidget, checking which tab and activity each opens, how Back walks back through them,
 * and when a station link tunes. Search and history need a tuned station; until one is tuned they
 * show a toast and stay on the current tab. Tuning is checked both in PrideviaUserProperties and
 * on the server through a fresh sign-in.
 */
package com.pridevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.pridevia.AppHost;
import com.pridevia.android.buttons.MenuButton;
import com.pridevia.radio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The title bar's menu and the jelliradio:// links (J21), as alex.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAndLinksTest {

	/**
	 * The toast text for search or history chosen while no station is tuned.
	 */
	private static final String ASK = "Please choose your Pridevia station!";

	private AppHost host;
	private PrideviaTabWidget tabs;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.signIn("alex", "rainbow1");
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void menuOpensItsTabsAndSearchAndHistoryAskForAStation() throws Exception {
		tabs = host.launch();
		host.menu(R.id.searchItem);
		host.menu(R.id.historyItem);
		// Both items only toasted, and the tuner tab stayed current.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedCustomToast(ASK, R.id.toastLabel));
		assertEquals("stationTuner", tabs.getCurrentTabTag());
		assertOpens(R.id.optionsItem, "options", OptionsActivity.class);
		assertOpens(R.id.profileItem, "profile", ProfileActivity.class);
		assertOpens(R.id.favoritesItem, "favorites", FavoritesActivity.class);
		assertOpens(R.id.tunerItem, "stationTuner", StationTunerTabActivity.class);

		// Once a link has tuned a station, search and history open, and the toast count stays at
		// 2.
		link("jelliradio://station/station_32");
		assertOpens(R.id.searchItem, "search", SearchActivity.class);
		assertOpens(R.id.historyItem, "history", HistoryActivity.class);
		assertEquals(2, ShadowToast.shownToastCount());
		// Back from a menu tab goes to the station last tuned
		tabs.onBackPressed();
		assertEquals("vote", tabs.getCurrentTabTag());
	}

	@Test
	public void linksOpenTheirTabsAndBackGoesBackThroughThem() throws Exception {
		tabs = host.launch();
		// The package manager resolves jelliradio links to the tab widget itself.
		assertEquals(PrideviaTabWidget.class.getName(), host.app.getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("jelliradio://about")), 0).activityInfo.name);
		// as the on-air screen sends it for the rocketer's favourites
		host.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("jelliradio://favorites/user_2")).putExtra("userDisplayName", "sam"));
		assertEquals("user_2", tabs.getCurrentActivity().getIntent().getStringExtra("userIdentity"));
		link("jelliradio://artist/kite-parade");
		assertEquals("kite-parade", tabs.getCurrentActivity().getIntent().getStringExtra("artistUrl"));
		link("jelliradio://about");
		assertTrue(tabs.getCurrentActivity() instanceof AboutPrideviaActivity);
		link("jelliradio://howToPlay");
		assertTrue(tabs.getCurrentActivity() instanceof HowToPlayActivity);
		// Back undoes one link at a time: from how-to-play to about, then the search tab that held
		// the artist, favorites, and the tuner underneath.
		for (String tab : new String[] {"about", "search", "favorites", "stationTuner"}) {
			tabs.onBackPressed();
			assertEquals(tab, tabs.getCurrentTabTag());
		}
		// The favorites tab keeps the user identity that its link supplied.
		assertEquals("user_2", tabs.getTabIntent("favorites").getStringExtra("userIdentity"));
	}

	@Test
	public void stationLinksTuneTheStation() throws Exception {
		// a link that starts the app tunes once the app is ready
		Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse("jelliradio://station/station_32")).setClass(host.app, PrideviaTabWidget.class);
		// Built with the link as its starting intent, as when a link launches the app, in place of
		// the launcher that launch() would make.
		host.launcher = Robolectric.buildActivity(PrideviaTabWidget.class, start).setup();
		tabs = host.launcher.get();
		host.settle();
		assertTuned("station_32");

		link("jelliradio://newstation/station_33");
		assertTuned("station_33");
		// a station the server does not know is not tuned
		link("jelliradio://station/station_99");
		assertTuned("station_33");
		// Back from the station goes to the tuner, and Back there leaves the app
		tabs.onBackPressed();
		assertEquals("stationTuner", tabs.getCurrentTabTag());
		tabs.onBackPressed();
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void onlyFreshViewLinksToAStationTune() {
		tabs = new PrideviaTabWidget();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jelliradio://station/station_31"));
		assertEquals("station_31", tabs.getAutoTuneStation(link));
		assertNull(tabs.getAutoTuneNewStation(link));
		Intent newStation = new Intent(Intent.ACTION_VIEW, Uri.parse("jelliradio://newstation/a/station_33"));
		assertEquals("station_33", tabs.getAutoTuneNewStation(newStation));
		assertNull(tabs.getAutoTuneStation(newStation));
		assertNull(tabs.getAutoTuneStation(new Intent(Intent.ACTION_MAIN, Uri.parse("jelliradio://station/station_31"))));
		assertNull(tabs.getAutoTuneStation(new Intent(Intent.ACTION_VIEW)));
		// replayed from the recent apps
		link.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		assertNull(tabs.getAutoTuneStation(link));
		newStation.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		assertNull(tabs.getAutoTuneNewStation(newStation));
	}

	@Test
	public void backClosesAnOpenMenuFirst() throws Exception {
		tabs = host.launch();
		MenuButton button = (MenuButton) tabs.findViewById(R.id.menuButton);
		button.performClick();
		assertTrue(button.getPopup().isShowing());
		tabs.onBackPressed();
		host.settle(200);
		assertFalse(button.getPopup().isShowing());
		assertFalse(button.isChecked());
		assertFalse(tabs.isFinishing());
	}

	/**
	 * Checks that the vote tab shows the station screen and that both the local current station
	 * and the station the server returns at a fresh sign-in match.
	 */
	private void assertTuned(String station) throws Exception {
		assertEquals("vote", tabs.getCurrentTabTag());
		assertTrue(tabs.getCurrentActivity() instanceof PrideviaStationActivity);
		assertEquals(station, PrideviaUserProperties.getInstance().getCurrentStationIdentity());
		assertEquals(station, host.signIn("alex", "rainbow1").stationIdentity);
	}

	private void assertOpens(int item, String tab, Class<?> screen) throws Exception {
		// host.menu picks the item and returns the activity it opened; the popup must be closed
		// afterwards as well.
		assertEquals(screen, host.menu(item).getClass());
		assertEquals(tab, tabs.getCurrentTabTag());
		assertFalse(((MenuButton) tabs.findViewById(R.id.menuButton)).getPopup().isShowing());
	}

	private void link(String uri) throws Exception {
		// Delivers an ACTION_VIEW intent for uri to the running tab widget, as a tapped link
		// would.
		host.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}
}
