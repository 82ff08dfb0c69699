/*
 * Drives the account flows screen by screen. Each test builds an AppHost, launches the tabs, then
 * walks forward with open and back down with back, which pause the screen being left and hand each
 * result to the screen underneath. Assertions read the visible views, the latest alert dialog, the
 * PrideviaUserCredentials in local state, PrideviaUserProperties, and the account that the server
 * ties to the app's cookie. setUp resets the static Facebook switches and the audio behaviour
 * before every test, so one test's settings cannot carry into the next.
 */
package com.pridevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pridevia.AppHost;
import com.pridevia.android.Facebook.Facebook;
import com.pridevia.android.core.api.AuthenticateUserByFacebookRequest;
import com.pridevia.android.core.api.ConnectFacebookAccountRequest;
import com.pridevia.android.core.api.GetUserPropertiesRequest;
import com.pridevia.android.service.LocalStateManager;
import com.pridevia.android.service.PrideviaUserCredentials;
import com.pridevia.audio.AudioOut;
import com.pridevia.radio.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sign-up, sign-in, Facebook sign-in, the error dialogs and logout, from the launcher against the
 * stand-ins. The screen underneath a new one is paused, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Assigned by start() or directly by a test; tearDown closes it.
	 */
	private AppHost host;
	/**
	 * The Welcome screen that start() brought up; the sign-in flows return through it to the tabs.
	 */
	private ActivityController<WelcomeActivity> welcome;

	@Before
	public void setUp() throws Exception {
		// The device's media stack: a clip that it can open plays for half a second.
		AudioOut.mediaPlayerReadsUrls(500);
		// Static switches read by the Facebook sign-in; tests that need a cancel, an error or a
		// uid set them after start().
		Facebook.cancelSignIn = false;
		Facebook.signInError = null;
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** A signed-out user starts the app: Welcome comes up over the tabs. */
	private void start() throws Exception {
		host = new AppHost();
		host.launch();
		welcome = open(host.launcher);
	}

	/**
	 * The screen being left is paused before follow brings up the activity it started, so its
	 * pause-time code runs first, as it would on a device.
	 */
	private <A extends Activity> ActivityController<A> open(ActivityController<? extends Activity> from) throws Exception {
		from.pause();
		return host.follow(from.get());
	}

	/**
	 * Hands started's result to to, then resumes to unless that result made it finish, because a
	 * finishing screen is not resumed; the settle afterwards lets the follow-up work run.
	 */
	private void back(ActivityController<? extends Activity> started, ActivityController<? extends Activity> to) throws Exception {
		host.returnResult(started, to.get());
		if (!to.get().isFinishing()) {
			to.resume();
		}
		host.settle(500);
	}

	/** A screen that signed the user in: it, then Welcome, hand back to the tabs. */
	private void signedIn(ActivityController<? extends Activity> screen) throws Exception {
		// The order matters: Welcome sees the sign-in only once the signing-in screen's result is
		// returned to it, and the tabs only once Welcome's result is.
		assertTrue(screen.get().isFinishing());
		back(screen, welcome);
		assertTrue(welcome.get().isFinishing());
		back(welcome, host.launcher);
		assertFalse(host.launcher.get().isFinishing());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		host.settle();
	}

	private static String alert() {
		// Reads the message of the most recently shown alert dialog; String.valueOf makes it plain
		// text for assertEquals.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private PrideviaUserCredentials credentials() {
		// The credentials stored in the app's local state; the failure tests expect null, meaning
		// nothing was stored.
		return LocalStateManager.sharedInstance(host.app).getObject(PrideviaUserCredentials.class);
	}

	/** The user that the stand-in knows by the app's cookie. */
	private String cookieUser() throws Exception {
		// Asks the server, with the app's cookie, for the userName property, so the check is on
		// the server-side session rather than on local state.
		return host.request(new GetUserPropertiesRequest(new String[] {"userName"}, null, null)).userName;
	}

	@Test
	public void signsUpHearingTheNameFirst() throws Exception {
		start();
		welcome.get().findViewById(R.id.newAccountButton).performClick();
		ActivityController<SignUpActivity> signUp = open(welcome);
		Activity a = signUp.get();
		type(a, R.id.signUpUsername, "robin");
		a.findViewById(R.id.signUpMale).performClick();
		// Play fetches the spoken clip for the typed name; the spinner shows while it plays, and
		// heard counts exactly one fetch for that name.
		click(a, R.id.signUpPlay);
		assertEquals(View.VISIBLE, a.findViewById(R.id.signUpPlaySpinner).getVisibility());
		assertEquals(1, host.heard("GET /tts/t-bone/robin.mp3 -> "));
		// One second of main-looper time outlasts the 500 ms clip set up in setUp, so playback
		// ends and the play button replaces the spinner.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, a.findViewById(R.id.signUpPlay).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.signUpPlaySpinner).getVisibility());

		type(a, R.id.signUpEmail, "robin@example.com");
		type(a, R.id.signUpPassword, "rainbow7");
		click(a, R.id.signUpButton);
		signedIn(signUp);
		// The credentials keep the name that was typed, not the email, and the server session
		// belongs to the new account.
		assertEquals("robin", credentials().userNameEmailOrIdentity);
		assertEquals("robin", PrideviaUserProperties.getInstance().getCurrentUserName());
		assertEquals("robin", cookieUser());
		// the new account has no station yet: Favourites still opens
		assertTrue(AppHost.screen(host.menu(R.id.favoritesItem)).contains("[All] [This Station]"));
	}

	@Test
	public void signUpShowsItsOwnMessages() throws Exception {
		start();
		welcome.get().findViewById(R.id.newAccountButton).performClick();
		ActivityController<SignUpActivity> signUp = open(welcome);
		Activity a = signUp.get();
		// An empty form fails the username check before any of the other checks.
		click(a, R.id.signUpButton);
		assertEquals("You must enter a username", alert());
		// the name is checked when the field loses focus
		type(a, R.id.signUpUsername, "alex");
		a.findViewById(R.id.signUpUsername).requestFocus();
		a.findViewById(R.id.signUpEmail).requestFocus();
		host.settle();
		assertEquals("This username is unavailable", alert());
		// play on a taken name: its dialog, and the play button alone
		ShadowAlertDialog.reset();
		a.findViewById(R.id.signUpPlay).performClick();
		host.settle();
		assertEquals("This username is unavailable", alert());
		assertEquals(View.VISIBLE, a.findViewById(R.id.signUpPlay).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.signUpPlaySpinner).getVisibility());
		// A name that passes is typed now, so the next failures come from the gender check and
		// then the email check, in that order.
		type(a, R.id.signUpUsername, "robin");
		type(a, R.id.signUpEmail, "alex@example.com");
		type(a, R.id.signUpPassword, "rainbow7");
		click(a, R.id.signUpButton);
		assertEquals("You must select Male or Female", alert());
		a.findViewById(R.id.signUpFemale).performClick();
		click(a, R.id.signUpButton);
		assertEquals("An account already exists with this email address", alert());
		// None of the failures closes the screen or stores credentials.
		assertFalse(a.isFinishing());
		assertNull(credentials());
	}

	@Test
	public void signsInWithNameAndPassword() throws Exception {
		start();
		welcome.get().findViewById(R.id.signInButton).performClick();
		ActivityController<LoginActivity> login = open(welcome);
		type(login.get(), R.id.loginUsername, "alex@example.com");
		type(login.get(), R.id.loginPassword, "rainbow1");
		// A correct pair signs in, and the tabs then show that account's station.
		click(login.get(), R.id.loginButton);
		signedIn(login);
		assertTrue(AppHost.screen(host.launcher.get()).contains("[Pride Rock]"));
		// The credentials keep the text as typed, the email here, with the PRIDEVIA type, while
		// the identity comes from the server.
		assertEquals(PrideviaUserCredentials.LoginType.PRIDEVIA, credentials().loginType);
		assertEquals("alex@example.com", credentials().userNameEmailOrIdentity);
		assertEquals("user_1", PrideviaUserProperties.getInstance().getCurrentUserIdentity());
		assertEquals("alex", cookieUser());
	}

	@Test
	public void signInErrorsAndForgottenPassword() throws Exception {
		start();
		welcome.get().findViewById(R.id.signInButton).performClick();
		ActivityController<LoginActivity> login = open(welcome);
		Activity a = login.get();
		type(a, R.id.loginUsername, "sam");
		type(a, R.id.loginPassword, "wrong");
		click(a, R.id.loginButton);
		assertEquals("Invalid username/email or password", alert());

		// Forgot password asks for confirmation first; the positive button sends the request, and
		// its success shows only in GameService's log.
		a.findViewById(R.id.loginForgot).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(ShadowLog.getLogsForTag("GameService").stream()
				.anyMatch(l -> l.msg.startsWith("request sendForgotPasswordEmail2 uri /services/user/account succeded")));

		// a banned account gets its message and the error dialog
		type(a, R.id.loginUsername, "rik");
		type(a, R.id.loginPassword, "rainbow4");
		click(a, R.id.loginButton);
		assertEquals("User account currently banned from Pridevia", alert());
		// A ban shows an alert and also starts ErrorDialogActivity over Login; Login stays open
		// and nothing is stored.
		ActivityController<ErrorDialogActivity> error = open(login);
		assertTrue(AppHost.screen(error.get()).contains("[Account Suspended]"));
		assertFalse(a.isFinishing());
		assertNull(credentials());
	}

	@Test
	public void signsInWithFacebook() throws Exception {
		start();
		Facebook.userId = "100001";
		// A uid that the server knows signs in straight from Welcome, with no Login screen in
		// between.
		click(welcome.get(), R.id.fbConnect);
		assertTrue(welcome.get().isFinishing());
		back(welcome, host.launcher);
		assertEquals(PrideviaUserCredentials.LoginType.FACEBOOK, credentials().loginType);
		assertEquals("100001", credentials().facebookUid);
		assertEquals("user_1", PrideviaUserProperties.getInstance().getCurrentUserIdentity());
		assertEquals("alex", cookieUser());
	}

	@Test
	public void facebookCancelErrorAndUnknownUser() throws Exception {
		start();
		Facebook.cancelSignIn = true;
		click(welcome.get(), R.id.fbConnect);
		// Cancel is cleared before the error is set, so the second click goes down the error path.
		Facebook.cancelSignIn = false;
		Facebook.signInError = "no network";
		click(welcome.get(), R.id.fbConnect);
		assertEquals("Could not get Facebook credentials", alert());
		assertFalse(welcome.get().isFinishing());

		// an unknown Facebook user gets a new account, signed in as GameService does it
		Facebook.signInError = null;
		Facebook.userId = "100077";
		click(welcome.get(), R.id.fbConnect);
		assertTrue(welcome.get().isFinishing());
		back(welcome, host.launcher);
		assertEquals("100077", credentials().facebookUid);
		assertEquals("user_7", PrideviaUserProperties.getInstance().getCurrentUserIdentity());
		assertEquals("fb100077", cookieUser());
	}

	@Test
	public void reconnectsAnAccountWithItsPassword() throws Exception {
		start();
		welcome.get().findViewById(R.id.signInButton).performClick();
		ActivityController<LoginActivity> login = open(welcome);
		Facebook.userId = "100002";
		// Facebook from Login, for a uid tied to an account, brings up the reconnect screen filled
		// in with that account's name and without the create-new option.
		click(login.get(), R.id.loginConnectFB);
		ActivityController<FacebookReconnectActivity> reconnect = open(login);
		Activity a = reconnect.get();
		assertEquals("sam", ((TextView) a.findViewById(R.id.fbReconnectUsername)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.fbReconnectCreateNew).getVisibility());
		type(a, R.id.fbReconnectPassword, "rainbow2");
		click(a, R.id.fbReconnectButton);
		// The right password finishes the reconnect screen; its result then finishes Login,
		// Welcome and returns to the tabs.
		assertTrue(a.isFinishing());
		back(reconnect, login);
		signedIn(login);
		assertEquals("100002", PrideviaUserProperties.getInstance().getCurrentUserFacebookUid());
		// The server now accepts the uid, which shows that the connection was stored there and not
		// only locally.
		assertTrue(host.request(new AuthenticateUserByFacebookRequest("100002", "token", true)).result);
	}

	/** lee's Facebook account is disconnected from his: Facebook sign-in brings up the reconnect screen. */
	private ActivityController<FacebookReconnectActivity> reconnectScreen() throws Exception {
		start();
		Facebook.userId = "100006";
		click(welcome.get(), R.id.fbConnect);
		return open(welcome);
	}

	@Test
	public void reconnectScreenShowsTheErrorScreen() throws Exception {
		ActivityController<FacebookReconnectActivity> reconnect = reconnectScreen();
		type(reconnect.get(), R.id.fbReconnectUsername, "webonly");
		type(reconnect.get(), R.id.fbReconnectPassword, "rainbow5");
		click(reconnect.get(), R.id.fbReconnectButton);
		// Credentials that the server does not accept for reconnecting lead to ErrorDialogActivity
		// instead of finishing the screen.
		ActivityController<ErrorDialogActivity> error = open(reconnect);
		assertTrue(AppHost.screen(error.get()).startsWith("[Pridevia for Android Beta]"));
	}

	@Test
	public void disconnectedFacebookUserCreatesANewAccount() throws Exception {
		ActivityController<FacebookReconnectActivity> reconnect = reconnectScreen();
		// Create new finishes the reconnect screen and then Welcome; the server session is then
		// the account made for the uid.
		click(reconnect.get(), R.id.fbReconnectCreateNew);
		assertTrue(reconnect.get().isFinishing());
		back(reconnect, welcome);
		assertTrue(welcome.get().isFinishing());
		back(welcome, host.launcher);
		assertEquals("100006", credentials().facebookUid);
		assertEquals("fb100006", cookieUser());
	}

	@Test
	public void aNewAccountRefusedOrNotReachedTakesItsProgressDown() throws Exception {
		ActivityController<FacebookReconnectActivity> reconnect = reconnectScreen();
		// meanwhile lee connects his Facebook account to his own again: no new account is made from it
		host.signIn("lee", "rainbow6");
		assertTrue(host.request(new ConnectFacebookAccountRequest("100006", "token")).result);
		click(reconnect.get(), R.id.fbReconnectCreateNew);
		// The progress dialog is a private field, so it is read by reflection; a refused request
		// must not leave it showing.
		assertFalse(ReflectionHelpers.<ProgressDialog>getField(reconnect.get(), "_loginProgress").isShowing());
		// nor while the server cannot be reached
		host.server.stop();
		click(reconnect.get(), R.id.fbReconnectCreateNew);
		assertFalse(ReflectionHelpers.<ProgressDialog>getField(reconnect.get(), "_loginProgress").isShowing());
		// Neither failure finishes the reconnect screen.
		assertFalse(reconnect.get().isFinishing());
	}

	@Test
	public void aKeptFacebookSessionMakesTheNewAccountForItsUser() throws Exception {
		start();
		// an earlier run signed lee in with Facebook: it kept the session and his uid
		host.app.getSharedPreferences("facebook-session", 0).edit().putString("access_token", "kept").commit();
		// The kept token and the stored uid are both set before the click, so the sign-in finds a
		// session from before this run.
		PrideviaUserProperties.getInstance().setCurrentUserFacebookUid("100006");
		Facebook.userId = "100006";
		click(welcome.get(), R.id.fbConnect);
		ActivityController<FacebookReconnectActivity> reconnect = open(welcome);
		click(reconnect.get(), R.id.fbReconnectCreateNew);
		assertTrue(reconnect.get().isFinishing());
		assertEquals("fb100006", cookieUser());
	}

	@Test
	public void expiredLoginLogsOutToWelcome() throws Exception {
		// alex signed in on an earlier run, and his password has changed since
		RuntimeEnvironment.getApplication().getSharedPreferences("prideviaLocalState", 0).edit()
				.putString(PrideviaUserCredentials.class.getName(),
						"{\"loginType\":\"PRIDEVIA\",\"userNameEmailOrIdentity\":\"alex\",\"password\":\"rainbow0\"}")
				.commit();
		host = new AppHost();
		host.launch();
		// With credentials stored, launch starts no screen: the user is not sent to Welcome.
		assertNull(shadowOf((Activity) host.launcher.get()).peekNextStartedActivity());
		// a screen asks for something that needs the sign-in: GameService signs in again and fails
		cookieUser();
		// Settling lets the failed sign-in post the Login Expired error, which is then followed
		// from the tabs.
		host.settle();
		ActivityController<ErrorDialogActivity> error = open(host.launcher);
		assertEquals("[Login Expired] [Please Login Again] [OK] ", AppHost.screen(error.get()));
		// OK logs out: the credentials and the current identity are cleared, and the tabs then
		// start Welcome.
		click(error.get(), R.id.errorActionButton);
		back(error, host.launcher);
		assertNull(credentials());
		assertEquals("", PrideviaUserProperties.getInstance().getCurrentUserIdentity());
		welcome = open(host.launcher);
		assertTrue(AppHost.screen(welcome.get()).contains("[Sign in]"));
		// Back on Welcome leaves the app
		welcome.get().onBackPressed();
		back(welcome, host.launcher);
		// Welcome's back result finishes the tabs too.
		assertTrue(host.launcher.get().isFinishing());
	}

	@Test
	public void resendsTheConfirmationMail() throws Exception {
		start();
		welcome.get().findViewById(R.id.signInButton).performClick();
		ActivityController<LoginActivity> login = open(welcome);
		type(login.get(), R.id.loginUsername, "jo");
		type(login.get(), R.id.loginPassword, "rainbow3");
		click(login.get(), R.id.loginButton);
		// An unconfirmed account gets an error screen whose action resends the mail; once that
		// screen is left, GameService holds no error state.
		ActivityController<ErrorDialogActivity> error = open(login);
		assertTrue(AppHost.screen(error.get()).startsWith("[Unconfirmed User]"));
		click(error.get(), R.id.errorActionButton);
		back(error, login);
		assertTrue(host.gameService.getCurrentErrorState().isEmpty());
		// confirmed by the mail's link, jo signs in
		click(login.get(), R.id.loginButton);
		signedIn(login);
		assertEquals("jo", cookieUser());
	}
}
