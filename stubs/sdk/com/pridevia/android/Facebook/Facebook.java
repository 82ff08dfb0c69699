package com.pridevia.android.Facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's Facebook class (sign-in service): no network. authorize signs
 * the stand-in's current user in at once, giving a new access token that expires in an hour. A
 * test chooses that user with {@link #userId}, and makes sign-ins fail or be cancelled with
 * {@link #signInError} or {@link #cancelSignIn}.
 */
public class Facebook {

	private static final String TAG = "Facebook";

	private static final long SESSION_SECONDS = 60 * 60;

	/** Id of the stand-in's current user, the one a sign-in gives and "me" answers. */
	public static String userId = "100000000000001";
	/** When set, sign-ins fail with this message. */
	public static String signInError;
	/** When true, sign-ins are cancelled. */
	public static boolean cancelSignIn;

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Signs in at once, without starting an activity, and tells the listener before returning.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Log.v(TAG, "authorize app " + appId + " as user " + userId);
		// The SDK's authorize instead shows a login dialog or hands off to the Facebook app, and
		// reports to the listener afterwards.
		if (cancelSignIn) {
			listener.onCancel();
		} else if (signInError != null) {
			listener.onFacebookError(new FacebookError(signInError));
		} else {
			accessToken = UUID.randomUUID().toString();
			accessExpires = System.currentTimeMillis() + SESSION_SECONDS * 1000;
			Bundle values = new Bundle();
			values.putString("access_token", accessToken);
			values.putString("expires_in", String.valueOf(SESSION_SECONDS));
			listener.onComplete(values);
		}
	}

	/**
	 * authorize starts no activity, so no request code is this stand-in's: every result is ignored.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// The SDK passes this result on to the listener given to authorize.
		Log.v(TAG, "authorizeCallback ignores request code " + requestCode);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	void setAccessExpires(long accessExpires) {
		this.accessExpires = accessExpires;
	}

	public static interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}
}
