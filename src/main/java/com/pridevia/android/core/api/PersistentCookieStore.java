/*
 * Keeps HTTP cookies in an in-memory BasicCookieStore and mirrors the persistent ones into
 * SharedPreferences as one JSON array under a single key. loadCookieStore is the only way to get
 * an instance, and it reads the saved array before handing the store out. Each mutating method
 * changes memory first and then, under the instance lock, rewrites the whole saved array from
 * memory. SerializableCookie is the field-only copy that Jackson writes out and reads back, and
 * the copies read back are added straight into the memory store.
 */
package com.pridevia.android.core.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class PersistentCookieStore implements CookieStore {
    
    private static final String TAG = PersistentCookieStore.class.getSimpleName();
    private static final String SERIALIZED_COOKIES_KEY = "cookies";
    
    private final SharedPreferences sharedPrefs;
    private final BasicCookieStore cookieStore;
    private final ObjectMapper jackson;
    
    private PersistentCookieStore(SharedPreferences sharedPrefs) {
        this.sharedPrefs = sharedPrefs;
        this.cookieStore = new BasicCookieStore();
        this.jackson = new ObjectMapper();
        // With getter detection off, only the copies' fields are written, matching the fields
        // Jackson fills when reading them back.
        this.jackson.configure(SerializationConfig.Feature.AUTO_DETECT_GETTERS, false);
    }
    
    /**
     * Opens prefsName in private mode and loads the saved cookies before returning. The
     * constructor is private, so no caller can get a store that has not been loaded.
     */
    public static PersistentCookieStore loadCookieStore(Context ctx, String prefsName) {
        PersistentCookieStore result = new PersistentCookieStore(ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE));
        result.loadPersistedCookies();
        return result;
    }
    
    /**
     * Copies only persistent cookies, so session cookies never reach disk, and replaces the saved
     * array as a whole; a removed cookie disappears because it is absent from the new array. On a
     * serialization error it logs and leaves the old saved value, and commit() writes
     * synchronously before returning.
     */
    private void persistCookies() {
        ArrayList<SerializableCookie> cookiesToPersist = new ArrayList<PersistentCookieStore.SerializableCookie>();
        for (Cookie c : cookieStore.getCookies()) {
            if (c.isPersistent()) cookiesToPersist.add(new SerializableCookie(c));
        }
        SerializableCookie[] toPersist = cookiesToPersist.toArray(new SerializableCookie[cookiesToPersist.size()]);
        try {
            String serializedCookies = jackson.writeValueAsString(toPersist);
            Log.i(TAG, "persisting " + toPersist.length + " cookies");
            sharedPrefs.edit().putString(SERIALIZED_COOKIES_KEY, serializedCookies).commit();
        } catch (Exception e) {
            Log.e(TAG, "cannot persist cookies", e);
        }
    }

    /**
     * No saved key means nothing to load; a JSON null gives a null array and is only logged;
     * unreadable JSON is logged and the store starts empty instead of failing creation.
     */
    private void loadPersistedCookies() {
        String serializedCookies = sharedPrefs.getString(SERIALIZED_COOKIES_KEY, null);
        Log.i(TAG, "loading persisted cookies");
        if (serializedCookies != null) {
        try {
            SerializableCookie[] cookies = jackson.readValue(serializedCookies, SerializableCookie[].class);
            if (cookies != null) {
                Log.i(TAG, "deserialized " + cookies.length + " cookies");
                // BasicCookieStore replaces any cookie with the same name, domain and path and
                // skips cookies already expired, so a saved cookie whose expiry passed while the
                // app was closed is dropped here.
                cookieStore.addCookies(cookies);
            } else {
                Log.i(TAG, "no stored cookies present");
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to deserialize cookies", e);
        }
        }
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        Log.i(TAG, "addCookie");
        cookieStore.addCookie(cookie);
        if (cookie.isPersistent()) persistCookies(); 
    }

    @Override
    public synchronized void clear() {
        Log.i(TAG, "clear");
        cookieStore.clear();
        // Always rewrites, so the saved value becomes an empty array.
        persistCookies(); 
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        Log.i(TAG, "clearExpired");
        // Rewrites only when the store reports that something was removed, so nothing is written
        // when nothing expired.
        if (cookieStore.clearExpired(date)) {
            persistCookies();
            return true;
        }
        return false;
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        return cookieStore.getCookies();
    }

    /**
     * Jackson sees only fields here, so each saved cookie is the eleven values below and nothing
     * derived from the getters.
     */
    @JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.ANY)
    private static final class SerializableCookie implements Cookie {
        
        private final String comment;
        private final String commentURL;
        /**
         * Expiry as epoch milliseconds, turned back into a new Date on each getExpiryDate call.
         */
        private final long expiryDateUTCms;
        private final boolean secure;
        private final boolean persistent;
        private final int version;
        private final String domain;
        private final String name;
        private final String path;
        private final int[] ports;
        private final String value;
        
        private SerializableCookie() {
            this.comment = null;
            this.commentURL = null;
            this.expiryDateUTCms = 0;
            this.secure = false;
            this.persistent = false;
            this.version = 0;
            this.domain = null;
            this.name = null;
            this.path = null;
            this.ports = null;
            this.value = null;
        }
        
        /**
         * Precondition: the source's getExpiryDate() is non-null, since it is read
         * unconditionally; persistCookies passes only cookies that report isPersistent().
         */
        private SerializableCookie(Cookie toCopy) {
            this.comment = toCopy.getComment();
            this.commentURL = toCopy.getCommentURL();
            this.expiryDateUTCms = toCopy.getExpiryDate().getTime();
            this.secure = toCopy.isSecure();
            this.persistent = toCopy.isPersistent();
            this.version = toCopy.getVersion();
            this.domain = toCopy.getDomain();
            this.name = toCopy.getName();
            this.path = toCopy.getPath();
            this.ports = toCopy.getPorts();
            this.value = toCopy.getValue();
        }
        
        @Override
        public String getComment() {
            return comment;
        }

        @Override
        public String getCommentURL() {
            return commentURL;
        }

        @Override
        public String getDomain() {
            return domain;
        }

        @Override
        public Date getExpiryDate() {
            return new Date(expiryDateUTCms);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public int[] getPorts() {
            return ports;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public int getVersion() {
            return version;
        }

        /**
         * Expired only strictly after the expiry instant: with expiryDateUTCms 1000, a date of
         * 1000 gives false and 1001 gives true.
         */
        public boolean isExpired(Date date) {
            return date.getTime() > expiryDateUTCms;
        }

        @Override
        public boolean isPersistent() {
            return persistent;
        }

        @Override
        public boolean isSecure() {
            return secure;
        }
       
    }
}
