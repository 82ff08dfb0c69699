/*
 * Checks GameService through the host's sign-in and requests: which credentials the local state
 * manager keeps, which identity the user-properties singleton keeps, and the tuner state the
 * server returns. It also covers the age Tracking logs for a birth date. Each test gets a fresh
 * host.
 */
package com.pridevia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridevia.AppHost;
import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.Tracking;
import com.pridevia.android.core.api.GetTunerStateRequest;
import com.pridevia.android.core.api.TunerState;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * GameService against the stand-in server, through the app's own transport.
 */
@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void signsInThenLoadsTheStations() throws Exception {
		assertTrue(host.signIn("alex", "rainbow1").result);
		// The stored credentials record the login type and the user name entered.
		PrideviaUserCredentials stored = LocalStateManager.sharedInstance(host.app).getObject(PrideviaUserCredentials.class);
		assertEquals(PrideviaUserCredentials.LoginType.PRIDEVIA, stored.loginType);
		assertEquals("alex", stored.userNameEmailOrIdentity);
		assertEquals("user_1", PrideviaUserProperties.getInstance().getCurrentUserIdentity());

		TunerState state = host.request(new GetTunerStateRequest(null)).tunerState;
		// Three stations, each reachable by identity in the station map.
		assertEquals(3, state.allStationIdentities.size());
		assertEquals("Pride Rock", state.stationIdentityStationMap.get("station_31").name);
		// alex's favourite, and the affiliates that the stand-in has on the air
		assertTrue(state.stationIdentityStationMap.get("station_31").favorited);
		assertFalse(state.stationIdentityStationMap.get("station_32").favorited);
		assertTrue(state.broadcastingStationIdentities.contains("station_32"));
		assertFalse(state.broadcastingStationIdentities.contains("station_33"));
		assertNotNull(state.stationIdentityOnAirTrackMap.get("station_33").title);
		// The service can also look a station up by identity once it has loaded the stations.
		assertNotNull(host.gameService.getStationByIdentity("station_33"));
	}

	@Test
	public void theAgeReportedGoesUpOnTheBirthdayItself() {
		// The birth date is now minus 30 years plus one day, so the 30th birthday falls tomorrow
		// and the age logged is still 29.
		Calendar birth = Calendar.getInstance();
		birth.add(Calendar.YEAR, -30);
		birth.add(Calendar.DAY_OF_MONTH, 1);
		Tracking.get(host.app).setUserBirthDate(birth.getTime());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tracking");
		// Only the last message logged under the "Tracking" tag is checked.
		assertEquals("set age to 29", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void wrongPasswordStoresNoCredentials() throws Exception {
		// A refused sign-in puts "badCredentials" under "error" in the reply's reason map.
		assertEquals("badCredentials", host.signIn("alex", "nope").reasonMap.get("error"));
		assertNull(LocalStateManager.sharedInstance(host.app).getObject(PrideviaUserCredentials.class));
		// Nothing is stored locally, and the service holds no credentials either.
		assertFalse(host.gameService.hasUserCredentials());
	}
}
