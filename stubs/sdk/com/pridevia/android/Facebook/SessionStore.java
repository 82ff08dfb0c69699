package com.pridevia.android.Facebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Facebook SDK's SessionStore (sign-in service): keeps the session's access token
 * and expiry in SharedPreferences.
 */
public class SessionStore {

	private static final String PREFERENCES = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	public static void save(Facebook session, Context context) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(TOKEN, session.getAccessToken())
				.putLong(EXPIRES, session.getAccessExpires())
				.commit();
	}

	/**
	 * The SDK sample's restore returns whether the restored session is valid; this one returns
	 * nothing.
	 */
	public static void restore(Facebook session, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		session.setAccessToken(preferences.getString(TOKEN, null));
		session.setAccessExpires(preferences.getLong(EXPIRES, 0));
	}

	public static void clear(Context context) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
