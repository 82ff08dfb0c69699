package com.urbanairship;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for Urban Airship's UAirship (push service): no network. takeOff keeps the application,
 * whose context the stand-in PushManager posts notifications with.
 */
public class UAirship {

	private static Application application;

	public static void takeOff(Application app) {
		// Only stores the app; the library's takeOff also loads its config.
		application = app;
		Logger.info("take off for " + app.getPackageName());
	}

	public static Context getApplicationContext() {
		return application;
	}
}
