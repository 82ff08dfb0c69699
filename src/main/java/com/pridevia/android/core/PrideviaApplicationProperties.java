/*
 * Holds three app-wide settings in a lazily created singleton and mirrors them in a private
 * SharedPreferences file. load stores the context and reads each key, with empty strings and false
 * as defaults. Each setter updates its field and commits that single key at once. save writes all
 * three from the singleton, and clear wipes the file and reloads the defaults. load must run
 * before any setter or clear, because those read the context that load stores.
 */
package com.pridevia.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Class used to store pridevia app properties in the app's preferences store.
 * 
 */
public class PrideviaApplicationProperties {
	protected static final String TAG = "PrideviaApplicationProperties";
	/**
	 * Public so other code can open the same preferences file.
	 */
	public static final String FILE_NAME = "pridevia_application_properties";
	private static final String HAS_SEEN_FTE_ID = "com.pridevia.android.core.hasSeenFTE";
	private static final String ASSET_BASE_URL_ID = "com.pridevia.android.core.assetBaseUrl";
	private static final String EMOTICON_URL_ID = "com.pridevia.android.core.emoticonUrl";

	// keep track of the context to save state
	private Context context;

	// current emoticon url
	private String currentEmoticonUrl;
	// current asset base url
	private String currentAssetBaseUrl;
	// Flag to show the First Time Experience
	private boolean hasSeenFTE;


	public String getCurrentEmoticonUrl() { 
		return currentEmoticonUrl; 
	}

	public void setCurrentEmoticonUrl(String url) { 
		currentEmoticonUrl = url; 
		savePreference(EMOTICON_URL_ID, url);
	}

	public boolean getHasSeenFTE() { 
		return hasSeenFTE; 
	}

	public void setHasSeenFTE(boolean b) { 
		hasSeenFTE = b; 
		savePreference(HAS_SEEN_FTE_ID, b);
	}

	public String getCurrentAssetBaseUrl() { 
		return currentAssetBaseUrl; 
	}

	public void setCurrentAssetBaseUrl(String baseUrl) { 
		currentAssetBaseUrl = baseUrl; 
		savePreference(ASSET_BASE_URL_ID, baseUrl);
	}


	/**
	 * Static Singleton Holder Class
	 *
	 */
	private static class SingletonHolder {
		/**
		 * Created when SingletonHolder is first initialized, on the first getInstance call; the
		 * JVM runs class initialization once, even when several threads call at the same time.
		 */
		public static final PrideviaApplicationProperties instance = new PrideviaApplicationProperties();
	}

	private PrideviaApplicationProperties() {
	}

	public static PrideviaApplicationProperties getInstance() {
		return SingletonHolder.instance;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("assetBaseUrl(").append(currentAssetBaseUrl).append(") ");
		s.append("emoticonUrl(").append(currentEmoticonUrl).append(") ");
		s.append("hasSeenFTE(").append(hasSeenFTE).append(") ");

		return s.toString();
	}

	private void savePreference(String prefId, int value) {
		SharedPreferences prefs = context.getSharedPreferences(PrideviaApplicationProperties.FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(prefId, value);
		// commit writes the change to storage before returning, on the calling thread, and its
		// boolean result is not checked.
		editor.commit();
	}

	private void savePreference(String prefId, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(PrideviaApplicationProperties.FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(prefId, value);
		editor.commit();
	}

	private void savePreference(String prefId, String value) {
		SharedPreferences prefs = context.getSharedPreferences(PrideviaApplicationProperties.FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(prefId, value);
		editor.commit();
	}

	/**
	 * Clear the application properties in the Android app preferences store
	 */
	public void clear() {
		SharedPreferences prefs = context.getSharedPreferences(PrideviaApplicationProperties.FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear().commit();

		// Load values from preferences
		load(context);
	}

	/**
	 * Save the application properties to the Android app preferences store
	 * 
	 * @param context
	 */
	public void save(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PrideviaApplicationProperties.FILE_NAME, Context.MODE_PRIVATE);
		// Values come from the singleton, which is this same object, while the file is opened
		// through the context passed in, not the stored one.
		PrideviaApplicationProperties appProperties = PrideviaApplicationProperties.getInstance();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(EMOTICON_URL_ID, appProperties.getCurrentEmoticonUrl());
		editor.putString(ASSET_BASE_URL_ID, appProperties.getCurrentAssetBaseUrl());
		editor.putBoolean(HAS_SEEN_FTE_ID, appProperties.getHasSeenFTE());
		editor.commit();

		Log.v("PrideviaUserProperties", "saving application properties " + appProperties.toString());
	}

	/**
	 * Load the application properties from the Android app preferences store
	 * 
	 * @param context
	 */
	public void load(Context context) {
		// Stored for later setters and clear; a later load with another context replaces it.
		this.context = context;
		SharedPreferences prefs = context.getSharedPreferences(PrideviaApplicationProperties.FILE_NAME, Context.MODE_PRIVATE);

		this.currentEmoticonUrl = prefs.getString(EMOTICON_URL_ID, "");
		this.currentAssetBaseUrl = prefs.getString(ASSET_BASE_URL_ID, "");
		this.hasSeenFTE = prefs.getBoolean(HAS_SEEN_FTE_ID, false);

		Log.v("PrideviaUserProperties", "loading application properties" + PrideviaApplicationProperties.getInstance().toString());
	}

}
