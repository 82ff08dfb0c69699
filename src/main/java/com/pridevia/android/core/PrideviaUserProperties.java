/*
 * Holds the current station and user state in one process-wide instance and mirrors it into the
 * private SharedPreferences file FILE_NAME. load(Context) must run first: it stores the context
 * and Tracking handle that the persisting setters and clear use, reads every key with defaults,
 * and pushes the user id, gender and birth date to Tracking. Each persisting setter updates its
 * field and commits that one key at once, and some also forward the value to Tracking; save writes
 * all keys in a single commit. Gender and birth date are stored as strings through the static
 * converters, and the blocked chat users as a JSON string through Jackson.
 */
package com.pridevia.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class PrideviaUserProperties {

    protected static final String TAG = "PrideviaUserProperties";

    /**
     * The same file is used by load, save, clear and every savePreference overload.
     */
    public static final String FILE_NAME = "pridevia_user_properties";

	// DEVELOPER options

	public enum DeveloperOption{
		SIMULATE_LOSSY_NETWORK;
	}

	// USER PROPERTIES

	private Context context;
    /**
     * Set in load; the gender, birth-date, station and user-identity setters call it, so they need
     * load to have run first.
     */
    private Tracking tracking;

    private String	currentStationIdentity;
	private String	currentStationName;
	private String 	currentStreamUrl;
	private String 	currentUserIdentity;
	private String 	currentUserFacebookUid;
	private String 	currentUserName;
    /**
     * These field defaults apply only until load replaces them with stored values.
     */
    private Gender currentUserGender = Gender.UNKNOWN;
    private Date currentUserBirthDate = null;
	private String 	currentUserChatToken;
	private int 	currentNumRockets;
	private int		currentNumBombs;
	/**
	 * Stays null until load finds the key or a setter assigns it; clear sets it back to null
	 * before reloading.
	 */
	private Set<String> blockedChatUsers;

	/**
	 * A single Jackson mapper shared by every instance, used for both writing and reading the
	 * blocked-user set.
	 */
	private static final ObjectMapper jackson = new ObjectMapper();

	private final EnumMap<DeveloperOption, Object> developerOptions = new EnumMap<DeveloperOption, Object>(DeveloperOption.class);

	private static final String STATION_IDENTITY_PREF_ID = "com.pridevia.android.core.stationIdentity";
	private static final String STATION_NAME_PREF_ID = "com.pridevia.android.core.stationName";
	private static final String STREAM_URL_PREF_ID = "com.pridevia.android.core.streamUrl";
	private static final String USER_IDENTITY_PREF_ID = "com.pridevia.android.core.userIdentity";
	private static final String USER_FACEBOOK_UID = "com.pridevia.android.core.facebookUid";
	private static final String USER_NAME = "com.pridevia.android.core.userName";
    private static final String USER_GENDER = "com.pridevia.android.core.userGender";
    private static final String USER_BIRTH_DATE = "com.pridevia.android.core.userBirthDay";
	private static final String USER_CHAT_TOKEN_ID = "com.pridevia.android.core.chatToken";
	private static final String USER_NUM_ROCKETS_ID = "com.pridevia.android.core.numRockets";
	private static final String USER_NUM_BOMBS_ID = "com.pridevia.android.core.numBombs";
	private static final String BLOCKED_CHAT_USERS_ID = "com.pridevia.android.core.blockedChatUsers";

	/**
	 * The private constructor means the only instance is the one SingletonHolder creates.
	 */
	private PrideviaUserProperties() {
	}

    /**
     * Matches are exact and case-sensitive: "male" gives MALE, but "Male", "" or null give
     * UNKNOWN.
     */
    public static Gender genderFromString(String s) {
        return s == null ? Gender.UNKNOWN : ("male".equals(s) ? Gender.MALE :
                ("female".equals(s) ? Gender.FEMALE : Gender.UNKNOWN));
    }

    /**
     * UNKNOWN becomes "unknown", which genderFromString maps back to UNKNOWN, so all three values
     * survive a save and load. Only a null gender becomes null.
     */
    public static String stringFromGender(Gender gender) {
        return gender == null ? null : (gender == Gender.MALE ? "male" :
                (gender == Gender.FEMALE ? "female" : "unknown"));
    }

    /**
     * Parses MM-dd-yyyy, so "07-04-1990" gives July 4, 1990. Null, an empty string or an
     * unparsable string all give null; a parse error is only logged.
     */
    public static Date dateFromString(String str) {
        Date date = null;
        try {
            if (str != null && str.length() != 0) {
                // A new formatter is built on each call because SimpleDateFormat is not
                // thread-safe. It is lenient by default, so "13-01-2000" rolls over to January 1,
                // 2001.
                date = new SimpleDateFormat("MM-dd-yyyy").parse(str);
            }
        }
        catch (ParseException e) {
            Log.e(TAG, "error parsing data string", e);
        }

        return date;
    }

    /**
     * The inverse of dateFromString, using the same pattern, so a stored date reloads to the same
     * day.
     */
    public static String stringFromDate(Date date) {
        return date == null ? null : new SimpleDateFormat("MM-dd-yyyy").format(date);
    }

	public enum Gender {
		UNKNOWN, MALE, FEMALE;
	}

	public void setDeveloperOption(DeveloperOption option, Object value) {
    }

	/**
	 * An unset option reads as Boolean false, never null, so callers can cast the result to
	 * Boolean directly.
	 */
	public Object getDeveloperOption(DeveloperOption option) {
		Object result = developerOptions.get(option);
		return result == null ? new Boolean(false) : result;
	}

	public String getCurrentUserName() {
		return currentUserName;
	}

    public void setCurrentUserGender(Gender gender) {
        // The order is field, then Tracking, then storage. A null gender is stored as a null
        // string, which removes the key, so the next load reads UNKNOWN.
        currentUserGender = gender;
        tracking.setUserGender(currentUserGender);
        savePreference(USER_GENDER, stringFromGender(currentUserGender));
    }

	public Gender getCurrentUserGender() {
		return currentUserGender;
	}

    public void setCurrentUserBirthDate(Date birthDate) {
        // A null birth date becomes a null string, which removes the key, so the next load gives
        // null.
        currentUserBirthDate = birthDate;
        tracking.setUserBirthDate(currentUserBirthDate);
        savePreference(USER_BIRTH_DATE, stringFromDate(currentUserBirthDate));
    }

    public Date getCurrentUserBirthDate() {
        return currentUserBirthDate;
    }

    public void setCurrentUserName(String value) {
		currentUserName = value;
		savePreference(USER_NAME, value);

	}

	public String getCurrentUserFacebookUid() {
		return currentUserFacebookUid;
	}

	public void setCurrentUserFacebookUid(String identity) {
		currentUserFacebookUid = identity;
		savePreference(USER_FACEBOOK_UID, identity);
	}

	public boolean hasCurrentStation() {
		// Null and "" both count as no station; load defaults this field to "", not null.
		return currentStationIdentity != null && currentStationIdentity.length() > 0;
	}

	public String getCurrentStationIdentity() {
		return currentStationIdentity;
	}

	public void setCurrentStationIdentity(String currentStation) {
		currentStationIdentity = currentStation;
		savePreference(STATION_IDENTITY_PREF_ID, currentStation);
        // Tracking is updated after the value is committed.
        tracking.setCurrentStationId(currentStationIdentity);
	}

	public String getCurrentStationName() {
		return currentStationName;
	}

	public void setCurrentStationName(String value) {
        Log.v(TAG, "setting currentStationName: " + value);
		currentStationName = value;
		savePreference(STATION_NAME_PREF_ID, value);
	}

	public String getCurrentStreamUrl() {
		return currentStreamUrl;
	}

	public void setCurrentStreamUrl(String value) {
		currentStreamUrl = value;
		savePreference(STREAM_URL_PREF_ID, value);
	}

	public String getCurrentUserIdentity() {
		return currentUserIdentity;
	}

	public void setCurrentUserIdentity(String identity) {
		currentUserIdentity = identity;
		savePreference(USER_IDENTITY_PREF_ID, identity);
        tracking.setUserId(currentUserIdentity);
	}

	public String getCurrentUserChatToken() {
		return currentUserChatToken;
	}

	public void setCurrentUserChatToken(String token) {
		currentUserChatToken = token;
		savePreference(USER_CHAT_TOKEN_ID, token);
	}

	public int getCurrentNumRockets() {
		return currentNumRockets;
	}

	public void setCurrentNumRockets(int currentNumRockets) {
		this.currentNumRockets = currentNumRockets;
		// Goes to the int overload of savePreference, which stores the count with putInt.
		savePreference(USER_NUM_ROCKETS_ID, currentNumRockets);
	}

	public int getCurrentNumBombs() {
		return currentNumBombs;
	}

	public void setCurrentNumBombs(int currentNumBombs) {
		this.currentNumBombs = currentNumBombs;
		savePreference(USER_NUM_BOMBS_ID, currentNumBombs);
	}

	public Set<String> getBlockedChatUsers() {
		return blockedChatUsers;
	}

	public void setBlockedChatUsers(Set<String> blockedChatUsers) {
		// The field changes even if serialization then fails; in that case the stored JSON keeps
		// its previous value.
		this.blockedChatUsers = blockedChatUsers;
		try {
			String blockedChatStr = jackson.writeValueAsString(blockedChatUsers);
			savePreference(BLOCKED_CHAT_USERS_ID, blockedChatStr);
        }
        catch (Exception e) {
            Log.e(TAG, "Error converting blocked users from json", e);
        }
    }
	/**
	 * Singleton accessor
	 * @return the singleton instance of PrideviaUserProperties
	 */

	public static PrideviaUserProperties getInstance(){
		return SingletonHolder.instance;
	}

	/**
	 * A thread-safe singleton holder that uses the lazy initialization holder pattern
	 */

	private static class SingletonHolder{
		public static final PrideviaUserProperties instance = new PrideviaUserProperties();
	}

	/**
	 * Stringifies the user properties. Primarily used for logging.
	 * @return the user properties stringified.
	 */
	@Override
	public String toString(){
		// the chat token is masked so it never ends up in the logs
		return "stationIdentity(" + currentStationIdentity + ") "
				+ "stationName(" + currentStationName + ") "
				+ "streamUrl(" + currentStreamUrl + ") "
				+ "userIdentity(" + currentUserIdentity + ") "
				+ "facebookUid(" + currentUserFacebookUid + ") "
				+ "userName(" + currentUserName + ") "
				+ "userGender(" + currentUserGender + ") "
				+ "userBirthDay(" + currentUserBirthDate + ") "
				+ "numRockets(" + currentNumRockets + " ) "
				+ "numBombs(" + currentNumBombs + ") "
				+ "token(" + (currentUserChatToken == null ? null : "***") + ") ";
	}

	/**
	 * Each overload opens the file, writes one key and commits synchronously on the calling
	 * thread; the commit result is ignored.
	 */
	private void savePreference(String prefId, int valueInt)
	{
		final SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putInt(prefId, valueInt);
		ed.commit();
	}
	private void savePreference(String prefId, boolean valueBoolean)
	{
		final SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putBoolean(prefId, valueBoolean);
		ed.commit();
	}

	private void savePreference(String prefId, String value)
	{
		final SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putString(prefId, value);
		ed.commit();
	}

    /**
     * Removes every key, then reloads. This returns strings to "", gender to UNKNOWN, birth date
     * to null, counts to 0 and the blocked chat users to none.
     */
    public void clear() {
        // Uses the context saved by the last load, not a fresh one.
        final SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.clear().commit();
        // Cleared by hand because load assigns this field only when the key exists; without this,
        // the old set would survive the reload.
        blockedChatUsers = null;
        load(context);
    }

    /**
     * Writes every field in one commit, using the ctx passed in rather than the stored context.
     * Values are read through the singleton, which is this same object.
     */
    public void save(Context ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		PrideviaUserProperties userProperties = PrideviaUserProperties.getInstance();
        Editor ed = prefs.edit();
        ed.putString(STATION_IDENTITY_PREF_ID, userProperties.getCurrentStationIdentity());
        ed.putString(STATION_NAME_PREF_ID, userProperties.getCurrentStationName());
        ed.putString(STREAM_URL_PREF_ID, userProperties.getCurrentStreamUrl());
        ed.putString(USER_IDENTITY_PREF_ID, userProperties.getCurrentUserIdentity());
        ed.putString(USER_FACEBOOK_UID, userProperties.getCurrentUserFacebookUid());
        ed.putString(USER_NAME, userProperties.getCurrentUserName());
        ed.putString(USER_GENDER, stringFromGender(userProperties.getCurrentUserGender()));
        ed.putString(USER_BIRTH_DATE, stringFromDate(userProperties.getCurrentUserBirthDate()));
        ed.putString(USER_CHAT_TOKEN_ID, userProperties.getCurrentUserChatToken());
        ed.putInt(USER_NUM_ROCKETS_ID, userProperties.getCurrentNumRockets());
        ed.putInt(USER_NUM_BOMBS_ID, userProperties.getCurrentNumBombs());
		// If serialization fails, the other keys are still committed and the blocked-user key
		// keeps its old value.
		try {
			String blockedChatStr = jackson.writeValueAsString(userProperties.getBlockedChatUsers());
			ed.putString(BLOCKED_CHAT_USERS_ID, blockedChatStr);
        }
        catch (Exception e) {
            Log.e(TAG, "Error converting blocked users to json", e);
        }
        ed.commit();

        Log.v(TAG, "saving user preferences " + userProperties.toString());
    }

    public void load(Context ctx) {
        // The context and tracker are stored before any reads, because later setters and clear
        // rely on both.
        context = ctx;
        tracking = Tracking.get(context);

        final SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // String fields default to "" when absent, while gender and birth date read null so their
        // converters can map a missing value to UNKNOWN or null.
        currentStationIdentity = prefs.getString(STATION_IDENTITY_PREF_ID, "");
		currentStationName = prefs.getString(STATION_NAME_PREF_ID, "");
		currentStreamUrl = prefs.getString(STREAM_URL_PREF_ID, "");
		currentUserIdentity = prefs.getString(USER_IDENTITY_PREF_ID, "");
		currentUserFacebookUid = prefs.getString(USER_FACEBOOK_UID, "");
		currentUserName = prefs.getString(USER_NAME, "");
        currentUserGender = genderFromString(prefs.getString(USER_GENDER, null));
        currentUserBirthDate = dateFromString(prefs.getString(USER_BIRTH_DATE, null));
		currentUserChatToken = prefs.getString(USER_CHAT_TOKEN_ID, "");
		currentNumRockets = prefs.getInt(USER_NUM_ROCKETS_ID, 0);
		currentNumBombs = prefs.getInt(USER_NUM_BOMBS_ID, 0);

		String blockedChatUsersStr = prefs.getString(BLOCKED_CHAT_USERS_ID, null);

		// A missing key or unparsable JSON leaves the current set unchanged.
		if (blockedChatUsersStr != null) {
			try {
				// The TypeReference carries the Set<String> element type past erasure.
				blockedChatUsers = jackson.readValue(blockedChatUsersStr, new TypeReference<Set<String>>(){});
            }
            catch (Exception e) {
                Log.e(TAG, "Error converting blocked users from json", e);
            }
        }

        // These run after all reads, so Tracking receives the values just loaded.
        tracking.setUserId(getCurrentUserIdentity());
        tracking.setUserGender(getCurrentUserGender());
        tracking.setUserBirthDate(getCurrentUserBirthDate());

        Log.v(TAG, "loading preferences " + getInstance().toString());
    }
}
