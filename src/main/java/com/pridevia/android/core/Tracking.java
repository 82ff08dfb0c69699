/*
 * Wraps the FlurryAgent analytics calls behind one object that screens reach through get(Context),
 * which looks it up by TRACKING_SERVICE among the context's system services. The constructor fills
 * defaultParams with the current station and three network fields. A PhoneStateListener rewrites
 * the network fields whenever the data connection state changes. Every logEvent overload turns an
 * Event into its fixed string with getEventTypeString and sends it with appendStandardParams, so
 * each event carries those defaults plus any caller parameters renamed through getParameterName.
 * The user ID, gender and age setters and the session calls pass straight to FlurryAgent, after
 * the ID is hashed and the age is worked out from a birth date.
 */
package com.pridevia.android.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.pridevia.android.service.PrideviaSystemConfiguration;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracking service- lets any activity hook into our analytics system at differing levels of granularity
 */
public class Tracking {
	
	/**
	 * Name that get() passes to getSystemService; whatever returns this object from a Context must
	 * answer to the same string, or get() throws.
	 */
	public static final String TRACKING_SERVICE = "com.pridevia.service.tracking";
	
	/**
	 * Key handed to FlurryAgent.onStartSession on every session start; onEndSession does not take
	 * it.
	 */
	private static final String appId = "FLURRY_API_KEY";
	
	/**
	 * Last active network seen, refreshed by the constructor and by the listener on each
	 * connection change; it is null when no network is active.
	 */
	private NetworkInfo networkInfo;
	private ConnectivityManager connManager;
	
	/**
	 * Keys a caller may add to a single event; each constant needs a case in getParameterName, or
	 * putting it in an event map makes logEvent throw IllegalArgumentException.
	 */
	public enum Parameter {
		STATION_ID,
		NETWORK_TYPE,
		NETWORK_SUB_TYPE,
		NETWORK_STATE,
		PLAYER_URL,
		PLAYER_TYPE,
		AUDIO_OUT,
		USER_ID,
		TUNER_TAB_TYPE
	}
	
	/**
	 * Parameters attached to every logged event, keyed by getParameterName strings. The
	 * constructor, the listener and setCurrentStationId write it, and it goes to FlurryAgent as it
	 * is when an event has no extra parameters.
	 */
	private Map<String, String> defaultParams;

	/**
	 * Keeps the network state, type and subtype defaults current; the TelephonyManager calls it on
	 * data connection changes once the constructor registers it.
	 */
	private PhoneStateListener connStateChangeListener = new PhoneStateListener() {
		@Override
		public void onDataConnectionStateChanged(int state) {
			// Re-reads the active network from ConnectivityManager; when none is active this is
			// null and the three fields below fall back to "unknown".
			networkInfo = connManager.getActiveNetworkInfo();
			
			String parameterString = "unknown";
			
			if (networkInfo != null && networkInfo.getState() != null) {
				parameterString = networkInfo.getState().name();
			}
			
			defaultParams.put(getParameterName(Parameter.NETWORK_STATE),
					parameterString);
			
			parameterString = "unknown";
			
			if (networkInfo != null) {
				// Here the type is bucketed by getNetworkTypeName, so any mobile variant becomes
				// "mobile" and an unlisted type becomes "unknown"; the constructor instead stores
				// the platform's own type name.
				parameterString = getNetworkTypeName(networkInfo.getType());
			}
			
			defaultParams.put(getParameterName(Parameter.NETWORK_TYPE),
					parameterString);
			
			// For Wi-Fi the subtype field gets the literal "wifi"; for any other type, or no
			// network, it gets the subtype name or "unknown".
			if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				// Wifi doesn't have any sub type
				defaultParams.put(getParameterName(Parameter.NETWORK_SUB_TYPE), "wifi");
			}
			else {
				parameterString = "unknown";
				
				if(networkInfo != null) {
					parameterString = networkInfo.getSubtypeName();
				}
				defaultParams.put(getParameterName(Parameter.NETWORK_SUB_TYPE),
						parameterString);
			}
		}
	};

	/**
	 * Maps each Parameter to the string key sent to FlurryAgent; for example NETWORK_SUB_TYPE
	 * becomes "network subtype". The default branch makes a constant without a case fail with
	 * IllegalArgumentException.
	 */
	private static String getParameterName(Parameter parameter) {
		String parameterName;
		
		switch(parameter) {
		case STATION_ID:
			parameterName = "station";
			break;
		case NETWORK_TYPE:
			parameterName = "network type";
			break;
		case NETWORK_SUB_TYPE:
			parameterName = "network subtype";
			break;
		case NETWORK_STATE:
			parameterName = "network state";
			break;
		case PLAYER_URL:
			parameterName = "url";
			break;
		case PLAYER_TYPE:
			parameterName = "player type";
			break;
		case AUDIO_OUT:
			parameterName = "audio out";
			break;
		case USER_ID:
			parameterName = "user";
			break;
		case TUNER_TAB_TYPE:
			parameterName = "tuner tab type";
			break;
		default:
			throw new IllegalArgumentException("unsupported parameter: "
					+ parameter.name());
		}
		
		return parameterName;
	}
	
	/**
	 * Used to retrieve an instance of the tracking service stored in the context's
	 * (or application context's) system service registry
	 * 
	 * @param context A context
	 */
	public static Tracking get(Context context) {
		// Tries the given context first and then its application context, so a context that does
		// not return the object itself can still reach it. A null from both throws
		// IllegalStateException, and a non-Tracking object fails the cast with ClassCastException.
		Tracking tracking = (Tracking)context.getSystemService(TRACKING_SERVICE);
		
		if(tracking == null) {
			tracking = (Tracking)context.getApplicationContext().getSystemService(TRACKING_SERVICE);
		}
		
		if(tracking == null) {
			throw new IllegalStateException("TRACKING_SERVICE not available");
		}
		
		return tracking;
	}

	/**
	 * Constructor
	 * 
	 * @param context Application context
	 */
	public Tracking(Context context) {
		// The version name reported to FlurryAgent is the app version and the build revision
		// joined by a dash, both read from PrideviaSystemConfiguration.
		FlurryAgent.setVersionName(PrideviaSystemConfiguration.get(context).getAppVersion() + "-" + PrideviaSystemConfiguration.get(context).getBuildSvnLastChangedRev());
		
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Registers the listener for data connection state changes only, so other phone state
		// changes do not touch defaultParams.
		manager.listen(connStateChangeListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		
		// Initial snapshot; the listener replaces it on later changes.
		networkInfo = connManager.getActiveNetworkInfo();
		
		defaultParams = new HashMap<String, String>();

		// The station starts as the current identity from PrideviaUserProperties and after that
		// changes only through setCurrentStationId.
		defaultParams.put(getParameterName(Parameter.STATION_ID),
				PrideviaUserProperties.getInstance().getCurrentStationIdentity());
		
		// networkInfo may be null
		String parameterString = "unknown";
		
		if (networkInfo != null && networkInfo.getState() != null) {
			parameterString = networkInfo.getState().name();
		}
		
		defaultParams.put(getParameterName(Parameter.NETWORK_STATE),
				parameterString);
		
		parameterString = "unknown";
		
		if (networkInfo != null) {
			// Unlike the listener, this stores getTypeName() as the platform reports it, not the
			// bucketed name from getNetworkTypeName.
			parameterString = networkInfo.getTypeName();
		}
		
		defaultParams.put(getParameterName(Parameter.NETWORK_TYPE),
				parameterString);
		
		parameterString = "unknown";
		
		// Here the subtype is stored for every network, Wi-Fi included; the listener later
		// replaces it with "wifi" for Wi-Fi.
		if(networkInfo != null) {
			parameterString = networkInfo.getSubtypeName();
		}
		
		defaultParams.put(getParameterName(Parameter.NETWORK_SUB_TYPE),
				parameterString);
	}
	
	/**
	 * Sends the MD5 hash of the user ID to the tracking service
	 * 
	 * @param userId The user ID
	 */
	public void setUserId(String userId) {
		// Hashes the ID with MD5 and sends only the hex form to FlurryAgent and the log. A null
		// userId throws NullPointerException at getBytes, which uses the platform default charset.
		MessageDigest digester;
		
		try {
			digester = MessageDigest.getInstance("MD5");
			digester.update(userId.getBytes());
			
			// Signum 1 reads the 16 digest bytes as a positive number. toString(16) drops leading
			// zeros, so a digest starting with byte 0x0f gives 31 hex characters instead of 32.
			BigInteger md5Int = new BigInteger(1,  digester.digest());
			String md5 = md5Int.toString(16);
			
			FlurryAgent.setUserId(md5);
			Log.v("Tracking", "set user ID: " + md5);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch only logs, and no user ID is
			// set if it runs.
			Log.e("Tracking", "cannot send user ID", e);
		}
	}
	
	/**
	 * Set user gender
	 * 
	 * @param gender The user's gender
	 */
	public void setUserGender(PrideviaUserProperties.Gender gender) {
		// Maps the gender to FlurryAgent's byte code: MALE is 1, FEMALE is 0, and UNKNOWN or any
		// other value is -1. A null gender throws NullPointerException here at name().
		Log.v("Tracking", "set gender to " + gender.name());
		
		if(gender == PrideviaUserProperties.Gender.UNKNOWN) {
			FlurryAgent.setGender((byte) -1);
		}
		else if(gender == PrideviaUserProperties.Gender.MALE) {
			FlurryAgent.setGender((byte) 1);
		}
		else if(gender == PrideviaUserProperties.Gender.FEMALE) {
			FlurryAgent.setGender((byte) 0);
		}
		else {
			FlurryAgent.setGender((byte) -1);
		}
	}
	
	/**
	 * Set user birth date
	 * 
	 * @param birthDate The user's birth date
	 */
	public void setUserBirthDate(Date birthDate) {
		// A null birth date leaves the age unset and only logs.
		if(birthDate != null) {
			Calendar now = Calendar.getInstance();
			
			// Date.getYear() counts years since 1900, hence the added 1900; Date.getMonth() and
			// Calendar.MONTH are both zero-based, so the months compare directly.
			int age = now.get(Calendar.YEAR) - (birthDate.getYear() + 1900);
			
			int thisMonth = now.get(Calendar.MONTH);
			int birthDateMonth = birthDate.getMonth();
			
			// If we have not yet reached this year's birthday, then the person is 1 year younger
			if(thisMonth < birthDateMonth || (thisMonth == birthDateMonth && now.get(Calendar.DAY_OF_MONTH) < birthDate.getDate())) {
				// Example: a year difference of 30, the same month, today being day 10 and the
				// birthday day 20, gives 29; on day 20 or later it stays 30.
				age -= 1;
			}
			
			FlurryAgent.setAge(age);
			Log.v("Tracking", "set age to " + age);
		}
		else {
			Log.v("Tracking", "no birth date");
		}
	}

	
	/**
	 * Used to set the current station ID
	 * 
	 * @param stationId The station ID
	 */
	public void setCurrentStationId(String stationId) {
		// Overwrites the station default in place, so every event logged afterwards carries the
		// new station; a null stationId is stored as a null value.
		defaultParams.put(getParameterName(Parameter.STATION_ID),
				stationId);
	}
	
	/**
	 * Gets the network type name from an integer
	 * 
	 * @param networkType A network type constant from ConnectivityManager
	 * @return A network type string
	 */
	private String getNetworkTypeName(int networkType) {
		// Collapses ConnectivityManager type constants into a few labels; of the code here, only
		// the listener calls it.
		String networkTypeName;
		
		//Let's try to bucket the various network type constants
		switch(networkType) {
		case ConnectivityManager.TYPE_BLUETOOTH:
			networkTypeName = "bluetooth";
			break;
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
			networkTypeName = "mobile";
			break;
		case ConnectivityManager.TYPE_WIFI:
			networkTypeName = "wifi";
			break;
		case ConnectivityManager.TYPE_WIMAX:
			networkTypeName = "wimax";
			break;
		case ConnectivityManager.TYPE_ETHERNET:
			networkTypeName = "ethernet";
			break;
		default:
			networkTypeName = "unknown";
		}
		
		return networkTypeName;
	}
	
	/**
	 * Used to notify the tracking service that a session has started
	 */
	public void onStartSession(Context appContext) {
		// Starts a FlurryAgent session with appId; onEndSession closes it.
		FlurryAgent.onStartSession(appContext, appId);
	}

	/**
	 * Used to notify the tracking service that a session has ended
	 */
	public void onEndSession(Context appContext) {
		FlurryAgent.onEndSession(appContext);
	}

	/**
	 * Used to log a simple event
	 * 
	 * @param eventType The event type being logged
	 */
	public void logEvent(Event eventType) {
		// No extra parameters, so the shared defaultParams map itself is sent.
		FlurryAgent.logEvent(getEventTypeString(eventType),
				appendStandardParams(null));
	}

	/**
	 * Used to log an event with parameters
	 * 
	 * @param eventType The event type being logged
	 * @param params Event parameters
	 */
	public void logEvent(Event eventType, Map<Parameter, String> params) {
		FlurryAgent.logEvent(getEventTypeString(eventType),
				appendStandardParams(params));
	}

	/**
	 * Used to log a timed event
	 * 
	 * @param eventType The event type being logged
	 * @param isBeginning Whether the event is timed
	 */
	public void logEvent(Event eventType, boolean isBeginning) {
		// isBeginning is passed as FlurryAgent's timed flag; endTimedEvent closes a timed event
		// for the same Event, which resolves to the same string.
		FlurryAgent.logEvent(getEventTypeString(eventType),
				appendStandardParams(null), isBeginning);
	}

	/**
	 * Used to log a timed event, with parameters
	 * 
	 * @param eventType The event type being logged
	 * @param params Event parameters
	 * @param isBeginning Whether the event is timed
	 */
	public void logEvent(Event eventType, Map<Parameter, String> params,
			boolean isBeginning) {
		FlurryAgent.logEvent(getEventTypeString(eventType),
				appendStandardParams(params), isBeginning);
	}

	/**
	 * Used to end a timed event
	 * 
	 * @param eventType The event type being ended
	 */
	public void endTimedEvent(Event eventType) {
		FlurryAgent.endTimedEvent(getEventTypeString(eventType));
	}

	/**
	 * If an exception is caught by app, do some manual error logging
	 */
	public void onError(String errorId, String message, String errorClass) {
		// Passed straight through; the three strings are not checked or changed.
		FlurryAgent.onError(errorId, message, errorClass);
	}
	
	/**
	 * Appends standard parameters
	 */
	private Map<String, String> appendStandardParams(Map<Parameter, String> additionalParams) {
		// With no extra parameters the live defaultParams map is returned, not a copy. Otherwise a
		// copy is made and each extra entry is put under its getParameterName key, replacing a
		// default with the same key: defaults {station=A, network type=wifi} plus {STATION_ID=B}
		// give {station=B, network type=wifi}, while defaultParams keeps station=A.
		Map<String, String> params;
		
		if(additionalParams == null) {
			params = defaultParams;
		}
		else {
			params = new HashMap<String, String>(defaultParams);
			
			for(Map.Entry<Parameter, String> entry : additionalParams.entrySet()) {
				params.put(getParameterName(entry.getKey()), entry.getValue());
			}
		}
		
		return params;
	}
	
	/**
	 * Maps each Event to the fixed name FlurryAgent records; for example WELCOME_SCREEN becomes
	 * "welcome view screen". Timed events begin and end under this name, and an Event without a
	 * case throws IllegalArgumentException.
	 */
	private static String getEventTypeString(Event eventType) {
		String strEvent;
		
		switch(eventType) {
		case STREAM_BUFFER_STARTED:
			strEvent = "stream buffering";
			break;
		case STREAM_STARTED:
			strEvent = "stream started";
			break;
		case STREAM_STOPPED:
			strEvent = "stream stopped";
			break;
		case STREAM_ERROR:
			strEvent = "stream error";
			break;
		case ACTIVITY_TUNER:
			strEvent = "tuner";
			break;
		case ACTIVITY_STATION:
			strEvent = "station";
			break;
		case ACTIVITY_SPLASH:
			strEvent = "splash";
			break;
		case ACTIVITY_LOGIN:
			strEvent = "login";
			break;
		case ACTIVITY_SEARCH:
			strEvent = "search";
			break;
		case ACTIVITY_FAVORITES:
			strEvent = "favorites";
			break;
		case ACTIVITY_PROFILE:
			strEvent = "profile";
			break;
		case ACTIVITY_OPTIONS:
			strEvent = "options";
			break;
		case ACTIVITY_HISTORY:
			strEvent = "history";
			break;
		case CHAT_CONNECT_TO_SERVER:
			strEvent = "chat connect to server";
			break;
		case CHAT_CONNECT_TO_SERVER_FAILED:
			strEvent = "chat connect to server failed";
			break;
		case CHAT_CONNECT_TO_STATION:
			strEvent = "chat connect to station";
			break;
		case CHAT_CONNECT_TO_STATION_FAILED:
			strEvent = "chat connect to station failed";
			break;
		case CHAT_CHANGE_STATION:
			strEvent = "chat change station";
			break;
		case CHAT_VIEW_PAGE:
			strEvent = "view chat page";
			break;
		case CHAT_SEND_MESSAGE:
			strEvent = "send chat message";
			break;
		case CHAT_VIEW_ONLINE_USERS:
			strEvent = "chat view online users";
			break;
		case CHAT_VIEW_SINGLE_USER:
			strEvent = "chat view single user";
			break;
		case WELCOME_SCREEN:
			strEvent = "welcome view screen";
			break;
		case WELCOME_FB_LOGIN_CLICKED:
			strEvent = "welcome facebook login clicked";
			break;
		case WELCOME_SIGN_IN_CLICKED:
			strEvent = "welcome sign in clicked";
			break;
		case WELCOME_SIGN_UP_CLICKED:
			strEvent = "welcome sign up clicked";
			break;
		case WELCOME_HOW_TO_PLAY_CLICKED:
			strEvent = "welcome how to play clicked";
			break;
		case WELCOME_FB_AUTH:
			strEvent = "welcome facebook authentication";
			break;
		case LOGIN_SCREEN:
			strEvent = "login view screen";
			break;
		case LOGIN_FB_LOGIN_CLICKED:
			strEvent = "login facebook login clicked";
			break;
		case LOGIN_SIGN_IN_CLICKED:
			strEvent = "login sign in clicked";
			break;
		case LOGIN_FORGOT_CLICKED:
			strEvent = "login forgot password clicked";
			break;
		case LOGIN_SIGN_IN:
			strEvent = "login sign in";
			break;
		case LOGIN_SIGN_IN_TRANSPORT_FAILURE:
			strEvent = "login sign in transport failure";
			break;
		case LOGIN_SIGN_IN_AUTH_FAILURE:
			strEvent = "login sign in auth failure";
			break;
		case LOGIN_FB_AUTH:
			strEvent = "login facebook authentication";
			break;
		case FB_AUTH_SUCCEEDED:
			strEvent = "facebook auth succeeded";
			break;
		case FB_AUTH_FAILED:
			strEvent = "facebook auth failed";
			break;
		case FB_AUTH_CANCELLED:
			strEvent = "facebook auth cancelled";
			break;
		case OPTIONS_BROADCAST_SCHEDULE_CLICKED:
			strEvent = "options broadcast schedule clicked";
			break;
		case OPTIONS_TWITTER_CLICKED:
			strEvent = "options twitter clicked";
			break;
		case OPTIONS_VISIT_FACEBOOK_CLICKED:
			strEvent = "options visit facebook clicked";
			break;
		case OPTIONS_HOW_TO_PLAY_CLICKED:
			strEvent = "options how to play clicked";
			break;
		case OPTIONS_ABOUT_CLICKED:
			strEvent = "options about pridevia clicked";
			break;
		case OPTIONS_LOGOUT_CLICKED:
			strEvent = "options logout clicked";
			break;
		case OPTIONS_FB_CONNECT_CLICKED:
			strEvent = "options connect to facebook clicked";
			break;
		case OPTIONS_FB_AUTH:
			strEvent = "options facebook auth";
			break;
		case SIGN_UP_BUTTON_CLICKED:
			strEvent = "sign up button clicked";
			break;
		case SIGN_UP_CREATE_ACCOUNT:
			strEvent = "sign up create account";
			break;
		case SIGN_UP_CREATE_FAILURE:
			strEvent = "sign up create account failure";
			break;
		case SIGN_UP_CREATE_TRANSPORT_FAILURE:
			strEvent = "sign up create transport failure";
			break;
		case SIGN_UP_SCREEN:
			strEvent = "sign up screen displayed";
			break;
		case NAVIGATION_STATION_CHANGE:
			strEvent = "station changed";
			break;
		case NAVIGATION_TUNER:
			strEvent = "tuner selected";
			break;
		case NAVIGATION_STATION_ON_AIR:
			strEvent = "station on air selected";
			break;
		case NAVIGATION_STATION_VOTE_LIST:
			strEvent = "station vote list selected";
			break;
		case NAVIGATION_STATION_CHAT:
			strEvent = "station chat selected";
			break;
		default:
			throw new IllegalArgumentException("unsupported event type: " + eventType.name());
		}
		
		return strEvent;
	}
	
	/**
	 * Every constant has a case in getEventTypeString; a new one needs a case there too, or
	 * logging it throws.
	 */
	public enum Event {
		STREAM_BUFFER_STARTED,
		STREAM_STARTED,
		STREAM_STOPPED,
		STREAM_ERROR,
		ACTIVITY_TUNER,
		ACTIVITY_STATION,
		ACTIVITY_SPLASH,
		ACTIVITY_LOGIN,
		ACTIVITY_SEARCH,
		ACTIVITY_FAVORITES,
		ACTIVITY_PROFILE,
		ACTIVITY_OPTIONS,
		ACTIVITY_HISTORY,
		CHAT_CONNECT_TO_SERVER,
		CHAT_CONNECT_TO_SERVER_FAILED,
		CHAT_CONNECT_TO_STATION,
		CHAT_CONNECT_TO_STATION_FAILED,
		CHAT_CHANGE_STATION,
		CHAT_VIEW_PAGE,
		CHAT_SEND_MESSAGE,
		CHAT_VIEW_ONLINE_USERS,
		CHAT_VIEW_SINGLE_USER,
		WELCOME_SCREEN,
		WELCOME_FB_LOGIN_CLICKED,
		WELCOME_SIGN_IN_CLICKED,
		WELCOME_SIGN_UP_CLICKED,
		WELCOME_HOW_TO_PLAY_CLICKED,
		WELCOME_FB_AUTH,
		LOGIN_SCREEN,
		LOGIN_FB_LOGIN_CLICKED,
		LOGIN_SIGN_IN_CLICKED,
		LOGIN_FORGOT_CLICKED,
		LOGIN_SIGN_IN,
		LOGIN_SIGN_IN_TRANSPORT_FAILURE,
		LOGIN_SIGN_IN_AUTH_FAILURE,
		LOGIN_FB_AUTH,
		FB_AUTH_SUCCEEDED,
		FB_AUTH_FAILED,
		FB_AUTH_CANCELLED,
		OPTIONS_BROADCAST_SCHEDULE_CLICKED,
		OPTIONS_TWITTER_CLICKED,
		OPTIONS_VISIT_FACEBOOK_CLICKED,
		OPTIONS_HOW_TO_PLAY_CLICKED,
		OPTIONS_ABOUT_CLICKED,
		OPTIONS_LOGOUT_CLICKED,
		OPTIONS_FB_CONNECT_CLICKED,
		OPTIONS_FB_AUTH,
		SIGN_UP_BUTTON_CLICKED,
		SIGN_UP_CREATE_ACCOUNT,
		SIGN_UP_CREATE_FAILURE,
		SIGN_UP_CREATE_TRANSPORT_FAILURE,
		SIGN_UP_SCREEN,
		NAVIGATION_STATION_CHANGE,
		NAVIGATION_TUNER,
		NAVIGATION_STATION_ON_AIR,
		NAVIGATION_STATION_VOTE_LIST,
		NAVIGATION_STATION_CHAT
	}
}
