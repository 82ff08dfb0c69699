/*
 * Holds one process-wide set of settings read from a bundled properties asset, plus a machine id
 * kept per install. The first get(Context) builds the instance, loading the asset and then loading
 * or creating the id. Each getter looks its key up through the private get, where a system
 * property of the same name wins over the asset. A missing key gives null, or false for useHttps.
 */
package com.pridevia.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * The app's system settings. They ship in assets/pridevia.properties; a Java system property with
 * the same key overrides a value, so a run can point the servers at another machine.
 */
public final class PrideviaSystemConfiguration {

	private static final String TAG = PrideviaSystemConfiguration.class.getSimpleName();
	private static final String SETTINGS_ASSET = "pridevia.properties";

	private static PrideviaSystemConfiguration instance = null;

	private final Properties settings = new Properties();
	private final String machineId;

	private PrideviaSystemConfiguration(Context ctx) {
		try {
			InputStream in = ctx.getAssets().open(SETTINGS_ASSET);
			try {
				settings.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A missing or unreadable asset is only logged. The settings stay empty, so every key
			// that is not set as a system property reads as null.
			Log.e(TAG, "unable to read " + SETTINGS_ASSET, e);
		}
		// the machine id is made once per install and kept
		SharedPreferences prefs = ctx.getSharedPreferences("pridevia_system_configuration", Context.MODE_PRIVATE);
		String id = prefs.getString("machineId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is stored before the constructor returns.
			prefs.edit().putString("machineId", id).commit();
		}
		machineId = id;
	}

	public static synchronized PrideviaSystemConfiguration get(Context ctx) {
		if (instance == null) {
			// The instance keeps the application context rather than the caller's. Only the first
			// caller's context is ever used.
			instance = new PrideviaSystemConfiguration(ctx.getApplicationContext());
		}
		return instance;
	}

	private String get(String key) {
		return System.getProperty(key, settings.getProperty(key));
	}

	/**
	 * host[:port] of the API server, without a scheme.
	 */
	public String getPrideviaServer() {
		return get("prideviaServer");
	}

	public boolean useHttps() {
		// parseBoolean gives true only for "true" in any letter case; null or any other text gives
		// false.
		return Boolean.parseBoolean(get("useHttps"));
	}

	/**
	 * host:port of the chat server.
	 */
	public String getChatServer() {
		return get("chatServer");
	}

	public String getClientName() {
		return get("clientName");
	}

	public String getHttpUserAgent() {
		return get("httpUserAgent");
	}

	public String getMachineId() {
		return machineId;
	}

	public String getFacebookAppId() {
		return get("facebookAppId");
	}

	public String getAppVersion() {
		return get("appVersion");
	}

	public String getBuildSvnLastChangedRev() {
		return get("buildSvnLastChangedRev");
	}

	public String getBuildSvnURL() {
		return get("buildSvnURL");
	}

	public String getFeedbackEmail() {
		return get("feedbackEmail");
	}
}
