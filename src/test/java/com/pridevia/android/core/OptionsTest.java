/*
 * Drives the options screen of a signed-in account through Robolectric: each test signs in,
 * launches the app and opens the options item of the menu, then clicks its buttons and checks both
 * the rendered screen text and what the server reports through GetUserPropertiesRequest.
 * Facebook.userId is a static field that the tests overwrite to choose which Facebook account the
 * connect flow reports. Its value is captured when the test instance is built and put back in
 * tearDown, so later tests never see a changed id.
 */
package com.pridevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pridevia.AppHost;
import com.pridevia.android.Facebook.Facebook;
import com.pridevia.android.buttons.MenuButton;
import com.pridevia.android.core.api.GetUserPropertiesRequest;
import com.pridevia.radio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J17: the options tab of a signed-in user whose account is not connected to Facebook.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	/**
	 * Captured at construction, before any test body changes the static, so tearDown can restore
	 * it.
	 */
	private final String facebookUser = Facebook.userId;
	private AppHost host;
	private Activity options;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.signIn("sam", "rainbow2");
		host.launch();
		// host.menu returns the activity the menu item opened; the reference goes stale once the
		// screen is left and must be fetched again.
		options = host.menu(R.id.optionsItem);
	}

	@After
	public void tearDown() {
		// Restored before closing the host, so the static is reset even if close throws.
		Facebook.userId = facebookUser;
		host.close();
	}

	@Test
	public void connectsFacebookSendsFeedbackAndLogsOut() throws Exception {
		assertTrue(AppHost.screen(options).contains("[Connect to Facebook]"));
		// An id the server accepts for this account, as the facebookUid assertion below confirms;
		// the next test uses one it refuses.
		Facebook.userId = "100002";
		options.findViewById(R.id.optionsConnectToFB).performClick();
		// settle lets the background request and its screen update finish before the text is read.
		host.settle();
		String screen = AppHost.screen(options);
		// Both halves are needed: the label must be replaced, not joined by a second one.
		assertTrue(screen, screen.contains("[Connected to Facebook]") && !screen.contains("[Connect to Facebook]"));
		assertEquals("100002", facebookUidAtServer());

		options.findViewById(R.id.optionsSendFeedback).performClick();
		// Feedback leaves as a started activity rather than a network call, so it is read from the
		// application's queue of started intents.
		Intent mail = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@localhost", mail.getDataString());

		// sam had blocked alex in chat: the next user starts with no one blocked
		host.chatService.blockUser("user_1");
		options.findViewById(R.id.optionsLogout).performClick();
		host.settle();
		assertFalse(host.chatService.isUserBlocked("user_1"));
		// getNextStartedActivity pops the queue, so the mail intent taken above is not seen here
		// again.
		assertEquals(WelcomeActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(host.gameService.hasUserCredentials());
		assertTrue(host.launcher.get().getCurrentActivity() instanceof StationTunerTabActivity);
	}

	@Test
	public void facebookAccountOfAnotherUserIsNotConnected() throws Exception {
		// An id the server refuses for this account, which produces the error dialog.
		Facebook.userId = "100001";
		options.findViewById(R.id.optionsConnectToFB).performClick();
		host.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Could not connect to Facebook", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertTrue(AppHost.screen(options).contains("[Connect to Facebook]"));
		assertNull(facebookUidAtServer());
		// away and back, Connect is offered again, and a second try is refused as sam
		options.onBackPressed();
		// The old activity reference is stale after going back, so the screen is reopened from the
		// menu.
		options = host.menu(R.id.optionsItem);
		assertTrue(AppHost.screen(options).contains("[Connect to Facebook]"));
		options.findViewById(R.id.optionsConnectToFB).performClick();
		host.settle();
		// The refused second try must leave the session signed in as the same account, with no uid
		// stored.
		assertEquals("sam", host.request(new GetUserPropertiesRequest(new String[] {"userName"}, null)).userName);
		assertNull(facebookUidAtServer());
	}

	@Test
	public void backAndMenuAreTheTabWidgets() throws Exception {
		// MENU on this screen opens the popup of the launcher's menu button rather than an options
		// menu of its own.
		options.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(((MenuButton) host.launcher.get().findViewById(R.id.menuButton)).getPopup().isShowing());
		options.onBackPressed();
		// The first back closes that popup; the 200 ms settle lets it finish before the second
		// back reaches the tab host.
		host.settle(200);
		options.onBackPressed();
		// The second back switches to the station tuner tab instead of finishing the launcher.
		assertFalse(host.launcher.get().isFinishing());
		assertEquals("stationTuner", host.launcher.get().getCurrentTabTag());
	}

	/**
	 * Asks only for the facebookUid property of the signed-in user; null means no account is
	 * linked.
	 */
	private String facebookUidAtServer() throws Exception {
		return host.request(new GetUserPropertiesRequest(new String[] {"facebookUid"}, null)).facebookUid;
	}
}
