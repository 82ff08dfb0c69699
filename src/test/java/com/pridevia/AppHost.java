package com.pridevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridevia.android.core.FacebookConnector;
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
import com.pridevia.stub.StubServer;

import java.io.PrintStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run under Robolectric, as Android would do it: the stand-in servers, the
 * app's services bound through their implicit intents, the launcher started, and the activities
 * that the app starts brought up in turn.
 */
public final class AppHost {

	public final StubServer server;
	public final Application app;
	public GameService gameService;
	public AudioPlaybackService playbackService;
	public ChatService chatService;
	public ActivityController<PrideviaTabWidget> launcher;
	private final StringBuffer serverLog = new StringBuffer();
	private final PrintStream out = System.out;

	public AppHost() throws Exception {
		this(0);
	}

	/** streamPort: the port of the stand-in's MP3 stream (0: any free one). */
	public AppHost(int streamPort) throws Exception {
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
		server = StubServer.start(0, 0, streamPort);
		System.setProperty("prideviaServer", "localhost:" + server.apiPort());
		System.setProperty("chatServer", "localhost:" + server.chatPort());
		app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		gameService = bind(GameService.class);
		playbackService = bind(AudioPlaybackService.class);
		chatService = bind(ChatService.class);
	}

	private <S extends Service> S bind(Class<S> c) {
		S service = Robolectric.buildService(c).create().get();
		Intent intent = new Intent(c.getName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service.onBind(intent));
		return service;
	}

	/** Sends a request through the app's GameService and waits for its answer (null on failure). */
	public <T extends PrideviaApiRequest<B>, B extends PrideviaApiResponse> B request(T request) throws Exception {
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
		launcher = Robolectric.buildActivity(PrideviaTabWidget.class, main).setup();
		settle();
		return launcher.get();
	}

	/** Runs the main looper until the app's background work has answered, or ms have passed. */
	public void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void settle() throws InterruptedException {
		settle(1500);
	}

	/** Brings up the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	public <A extends Activity> ActivityController<A> follow(Activity from) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
		Intent intent = started != null ? shadowOf(from).getNextStartedActivityForResult().intent : shadowOf(from).getNextStartedActivity();
		Class<A> c = (Class<A>) Class.forName(intent.getComponent().getClassName());
		ActivityController<A> controller = Robolectric.buildActivity(c, intent).setup();
		settle();
		return controller;
	}

	/** Runs the main looper until the condition holds (true) or 5 s have passed (false). */
	public boolean until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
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
		return serverLog.toString().split(Pattern.quote(text), -1).length - 1;
	}

	/** The texts that the screen shows, in view order. */
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder();
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append('[').append(((TextView) v).getText()).append("] ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	public void close() {
		System.setOut(out);
		server.stop();
	}
}
