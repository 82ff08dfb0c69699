package com.pridevia.android.Facebook;

import java.util.LinkedList;

/**
 * Stand-in for the Facebook SDK's SessionEvents (sign-in service): passes sign-in and logout
 * events to every listener added.
 */
public class SessionEvents {

	private static final LinkedList<AuthListener> authListeners = new LinkedList<AuthListener>();
	private static final LinkedList<LogoutListener> logoutListeners = new LinkedList<LogoutListener>();

	/**
	 * The SDK sample also has removeAuthListener and removeLogoutListener; with neither here,
	 * every listener added is called for every later event.
	 */
	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : authListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : authListeners) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : logoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : logoutListeners) {
			listener.onLogoutFinish();
		}
	}

	public static interface AuthListener {
		void onAuthSucceed();
		void onAuthFail(String error);
	}

	public static interface LogoutListener {
		void onLogoutBegin();
		void onLogoutFinish();
	}
}
