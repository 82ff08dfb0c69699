/*
 * Launches the tab widget, follows the activity it starts, and checks that a signed-out launch
 * lands on WelcomeActivity with its sign-in button and that the delegate reports ready and
 * visible. The printed lines only record what the run saw; the assertions decide the result.
 */
package com.pridevia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pridevia.android.core.PrideviaTabWidget;
import com.pridevia.android.core.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start: the app started from its launcher, as a signed-out user sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	private AppHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void signedOutUserSeesWelcome() throws Exception {
		host = new AppHost();
		PrideviaTabWidget tabs = host.launch();
		// follow brings up the activity that the tabs started, so welcome is whatever a signed-out
		// launch opens first.
		Activity welcome = host.follow(tabs).get();
		// ready and visible: the game, playback and chat services are all bound
		boolean ready = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(welcome, "delegate"), "isReadyAndVisible");
		System.out.println("services bound: " + (ready ? "GameService, AudioPlaybackService, ChatService" : "not all"));
		System.out.println("screen: " + welcome.getClass().getSimpleName() + " " + AppHost.screen(welcome));
		assertTrue(welcome instanceof WelcomeActivity);
		assertTrue(ready);
		assertNotNull(welcome.findViewById(com.pridevia.radio.R.id.signInButton));
	}
}
