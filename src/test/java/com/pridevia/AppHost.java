/*
 * Recreates a fresh app process under Robolectric for each test. It clears the app's static
 * singletons, starts a stub server on its own ports and points the app's settings at it through
 * system properties. It also fakes a connected Wi-Fi network and binds the three services. Tests
 * drive the app through launch, menu, deliver, follow and returnResult, each ending in settle, and
 * check it with screen, heard and until. close restores stdout and the original server properties.
 */
package com.pridevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridevia.android.Facebook.SessionEvents;
import com.pridevia.android.buttons.MenuButton;
import com.pridevia.android.core.FacebookConnector;
import com.pridevia.android.core.GameStateManager;
import com.pridevia.android.core.PrideviaTabWidget;
import com.pridevia.android.core.api.AuthenticateUserRequest;
import com.pridevia.android.core.api.PrideviaApiRequest;
import com.pridevia.android.core.api.PrideviaApiResponse;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.ChatService;
import com.pridevia.android.service.GameService;
import com.pridevia.android.service.LocalStateManager;
import com.pridevia.android.service.PrideviaSystemConfiguration;
import com.pridevia.audio.SimplePrideviaPlayer;
import com.pridevia.radio.R;
import com.pridevia.stub.StubServer;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.acra.ErrorReporter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run under Robolectric, as Android would do it: the stand-in servers, the
 * app's services bound through their intents, the launcher started, and the activities
 * that the app starts brought up in turn.
 */
public final class AppHost {

	/** The app's server settings when it starts: the build gives them free ports (pom.xml). */
	private static final String START_SERVER = System.getProperty("prideviaServer");
	/**
	 * Read once when the class loads, before any host changes the properties, so close can restore
	 * them.
	 */
	private static final String START_CHAT = System.getProperty("chatServer");

	public final StubServer server;
	public final Application app;
	public GameService gameService;
	public AudioPlaybackService playbackService;
	public ChatService chatService;
	public ActivityController<PrideviaTabWidget> launcher;
	private ServiceController<AudioPlaybackService> playback;
	private final StringBuffer serverLog = new StringBuffer();
	/**
	 * The original stdout, kept so the copying stream still prints to the console and close can
	 * put it back.
	 */
	private final PrintStream out = System.out;

	public AppHost() throws Exception {
		this(0);
	}

	/** streamPort: the port of the stand-in's MP3 stream (0: any free one). */
	public AppHost(int streamPort) throws Exception {
		this(0, 0, streamPort);
	}

	/**
	 * A host whose stand-in listens where the app's settings pointed when it started, for what the
	 * app set up then with those settings (its crash reporter).
	 */
	public static AppHost onStartSettings() throws Exception {
		// Example: a start setting of localhost:41234 makes the new stub serve the API on port
		// 41234.
		return new AppHost(port(START_SERVER), port(START_CHAT), 0);
	}

	private AppHost(int apiPort, int chatPort, int streamPort) throws Exception {
		// Each test is a new process to the app: the singletons it keeps in statics start empty.
		ReflectionHelpers.setStaticField(LocalStateManager.class, "singletonStateManager", null);
		ReflectionHelpers.setStaticField(PrideviaSystemConfiguration.class, "instance", null);
		ReflectionHelpers.setStaticField(FacebookConnector.class, "instance", null);
		ReflectionHelpers.setStaticField(SimplePrideviaPlayer.class, "cachedInstance", null);
		// The stand-ins log each call they answer on a line of their own: keep a copy.
		System.setOut(new PrintStream(out, true) {
			@Override
			public void println(String line) {
				serverLog.append(line).append('\n');
				super.println(line);
			}
		});
		GameStateManager gameState = GameStateManager.getInstance();
		for (String list : new String[] {"onAirTrackChangeListeners", "onAirMyRocketLaunchedListeners", "onNumberRocketsBombsUpdatedListeners"}) {
			// Fresh lists drop the listeners that an earlier test's activities registered on the
			// shared GameStateManager instance.
			ReflectionHelpers.setField(gameState, list, new LinkedList<Object>());
		}
		ReflectionHelpers.setField(gameState, "pollTaskStarted", false);
		ReflectionHelpers.setField(gameState, "onAirTrack", null);
		for (String listeners : new String[] {"authListeners", "logoutListeners"}) {
			// These listener lists are static, so they are cleared in place.
			ReflectionHelpers.<List<?>>getStaticField(SessionEvents.class, listeners).clear();
		}
		// ACRA's reporter, kept from an earlier test's app, found itself as the handler to hand on to.
		ErrorReporter reporter = ErrorReporter.getInstance();
		// The handler is replaced only when the reporter's saved default handler is the reporter
		// itself. The replacement only prints the stack trace.
		if (ReflectionHelpers.getField(reporter, "mDfltExceptionHandler") == reporter) {
			ReflectionHelpers.setField(reporter, "mDfltExceptionHandler", (Thread.UncaughtExceptionHandler) (t, e) -> e.printStackTrace());
		}
		// A stand-in server of its own, on free ports unless asked: what an earlier test's app left
		// running cannot reach it.
		server = StubServer.start(apiPort, chatPort, streamPort);
		// Set after the server starts and after the configuration singleton was cleared. The app's
		// next PrideviaSystemConfiguration therefore reads these ports, because its
		// system-property lookup wins over the asset.
		System.setProperty("prideviaServer", "localhost:" + server.apiPort());
		System.setProperty("chatServer", "localhost:" + server.chatPort());
		app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		gameService = bind(Robolectric.buildService(GameService.class).create());
		chatService = bind(Robolectric.buildService(ChatService.class).create());
		// The controller is kept so close can destroy the service.
		playback = Robolectric.buildService(AudioPlaybackService.class).create();
		playbackService = bind(playback);
	}

	private static int port(String hostPort) {
		// Takes what follows the first colon: localhost:8080 gives 8080. A string without a colon
		// is parsed whole.
		return Integer.parseInt(hostPort.substring(hostPort.indexOf(':') + 1));
	}

	private <S extends Service> S bind(ServiceController<S> controller) {
		S service = controller.get();
		Intent intent = new Intent(service.getClass().getName()).setPackage(app.getPackageName());
		// Registers the service's own binder for an intent whose action is the service class name
		// and whose package is the app's. A bindService by the app with an equal intent then
		// connects to this very instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service.getClass()),
				service.onBind(intent));
		return service;
	}

	/** Sends a request through the app's GameService and waits for its answer (null on failure). */
	public <T extends PrideviaApiRequest<B>, B extends PrideviaApiResponse> B request(T request) throws Exception {
		// Either callback completes the future. get throws a TimeoutException if neither runs
		// within 10 seconds.
		final CompletableFuture<B> answer = new CompletableFuture<B>();
		gameService.startRequest(request, new PrideviaTransportCallback<T, B>() {
			@Override
			public void onTransportSuccess(T request, B response) {
				answer.complete(response);
			}

			@Override
			public void onTransportFailure(T request) {
				answer.complete(null);
			}
		});
		return answer.get(10, TimeUnit.SECONDS);
	}

	/** Signs a seed user in, as GameService does after a sign-in screen. */
	public AuthenticateUserRequest.Response signIn(String name, String password) throws Exception {
		return request(new AuthenticateUserRequest(name, password));
	}

	/** Starts the launcher activity, as the home screen does. */
	public PrideviaTabWidget launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, PrideviaTabWidget.class);
		// setup runs create, start, postCreate, resume and visible, and then settle lets
		// background answers arrive.
		launcher = Robolectric.buildActivity(PrideviaTabWidget.class, main).setup();
		settle();
		return launcher.get();
	}

	/** Opens the launcher's menu and taps one of its items; returns the tab activity shown then. */
	public Activity menu(int item) throws InterruptedException {
		MenuButton button = (MenuButton) launcher.get().findViewById(R.id.menuButton);
		button.performClick();
		// The item is looked up in the popup's content view, so the button click must already have
		// opened the popup.
		button.getPopup().getContentView().findViewById(item).performClick();
		settle();
		return launcher.get().getCurrentActivity();
	}

	/** Hands an intent to the running launcher (singleTop), as Android does: pause, new intent, resume. */
	public void deliver(Intent intent) throws InterruptedException {
		launcher.pause().newIntent(intent).resume();
		settle();
	}

	/** Answers the activity that the caller started last for a result, as that outside activity would; gives its intent. */
	public Intent returnResult(Activity caller, int resultCode, Intent data) throws InterruptedException {
		// Taking the recorded start removes it, so the same request is not answered twice.
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(started, resultCode, data);
		settle();
		return started;
	}

	/** Runs the main looper until the app's background work has answered, or ms have passed. */
	public void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			// Runs everything queued on the main looper, then sleeps so background threads can
			// post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		// A last idle runs what was posted during the final sleep; even settle(20) idles at least
		// twice.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void settle() throws InterruptedException {
		settle(1500);
	}

	/** Brings up the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	public <A extends Activity> ActivityController<A> follow(Activity from) throws Exception {
		// peek leaves the record in place, and only the branch taken consumes one. A for-result
		// start wins over a plain one.
		ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
		Intent intent = started != null ? shadowOf(from).getNextStartedActivityForResult().intent : shadowOf(from).getNextStartedActivity();
		// The intent must name a component, and the class is loaded by that name.
		Class<A> c = (Class<A>) Class.forName(intent.getComponent().getClassName());
		ActivityController<A> controller = Robolectric.buildActivity(c, intent).setup();
		settle();
		return controller;
	}

	/** Hands the broadcasts that the app sent to a component to that receiver, as Android does. */
	public void deliverBroadcasts() throws Exception {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Only broadcasts with an explicit component are delivered, each to a new receiver
			// built with its no-argument constructor.
			if (intent.getComponent() != null) {
				((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance()).onReceive(app, intent);
			}
		}
		// All recorded broadcasts are cleared, implicit ones too, so a later call delivers only
		// new ones.
		shadowOf(app).clearBroadcastIntents();
	}

	/** Hands the result of an activity that has finished back to the one that started it, as Android would. */
	public void returnResult(ActivityController<? extends Activity> started, Activity caller) throws Exception {
		Activity a = started.get();
		// The started activity's own intent serves as the request, with the code and data it set.
		shadowOf(caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		// Then it goes through the end of a finished activity's life.
		started.pause().stop().destroy();
		settle();
	}

	/** Runs the main looper until the condition holds (true) or 5 s have passed (false). */
	public boolean until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// The condition is checked before each 20 ms settle, so one that already holds returns
		// true without running the looper.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			settle(20);
		}
		return true;
	}

	/** How many of the lines that the stand-ins have logged (one per call answered) hold the text. */
	public int heard(String text) {
		// Splitting on the quoted text with limit -1 counts every occurrence: "a X b X" gives
		// three pieces, so 2. Trailing empty pieces are kept, so a text at the very end still
		// counts. Two occurrences on one line count twice.
		return serverLog.toString().split(Pattern.quote(text), -1).length - 1;
	}

	/** The texts that the screen shows, in view order. */
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder();
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// An invisible or gone view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// Buttons and other TextView subclasses are included, and empty texts are skipped.
			// Example output: "[Play] [Stop] ".
			sb.append('[').append(((TextView) v).getText()).append("] ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/**
	 * The app's player stops with the process, the stand-ins stop, and the next app starts with the
	 * start settings again.
	 */
	public void close() {
		// The service is destroyed before the stub stops.
		playback.destroy();
		server.stop();
		System.setOut(out);
		System.setProperty("prideviaServer", START_SERVER);
		System.setProperty("chatServer", START_CHAT);
	}
}
