package com.pridevia.android.Facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's AsyncFacebookRunner (sign-in service): no network. Answers come
 * later on the main thread. "me" answers {"id": ...} of the stand-in's current user
 * ({@link Facebook#userId}) while the session is valid, and a Graph error otherwise.
 */
public class AsyncFacebookRunner {

	private final Facebook fb;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(String graphPath, RequestListener listener) {
		String response;
		if (!fb.isSessionValid()) {
			response = error("OAuthException", "An active access token must be used.");
		} else if ("me".equals(graphPath)) {
			response = "{\"id\":" + JSONObject.quote(Facebook.userId) + "}";
		} else {
			response = error("GraphMethodException", "Unsupported path " + graphPath);
		}
		answer(listener, response);
	}

	/**
	 * Ends the session and answers "true".
	 */
	public void logout(Context context, RequestListener listener) {
		fb.setAccessToken(null);
		fb.setAccessExpires(0);
		answer(listener, "true");
	}

	private static String error(String type, String message) {
		return "{\"error\":{\"type\":" + JSONObject.quote(type) + ",\"message\":" + JSONObject.quote(message) + "}}";
	}

	private void answer(final RequestListener listener, final String response) {
		// Posts the answer to the main thread, whereas the SDK's runner makes the Graph call on a
		// thread it starts and calls the listener from that thread.
		handler.post(new Runnable() {
			public void run() {
				listener.onComplete(response, null);
			}
		});
	}

	public static interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}
}
