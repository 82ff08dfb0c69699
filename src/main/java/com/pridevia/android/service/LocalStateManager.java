/*
 * Stores at most one object per class in a private preferences file, as JSON under the object's
 * fully qualified class name, and reads it back by class. One instance is built lazily from the
 * application context, so every caller shares the same preferences file and the same ObjectMapper.
 */
package com.pridevia.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * High-level API for persisting and loading (deserializing) named java objects to/from the SharedPreferences mechanism.
 */
public class LocalStateManager {

    private final String TAG = LocalStateManager.class.getSimpleName();

    private final SharedPreferences sharedPrefs;
    private final ObjectMapper jackson;

    private LocalStateManager(SharedPreferences sharedPrefs) {
        this.sharedPrefs = sharedPrefs;
        this.jackson = new ObjectMapper();
        // With getter detection off, serialization does not call getters; only members Jackson
        // finds another way, such as public fields or annotated ones, are written.
        jackson.configure(SerializationConfig.Feature.AUTO_DETECT_GETTERS, false);
    }

    private static LocalStateManager singletonStateManager = null;

    public static LocalStateManager sharedInstance(Context ctx) {
        if (singletonStateManager == null) {
            synchronized (LocalStateManager.class) {
                if (singletonStateManager == null) {
                    SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("prideviaLocalState",
                            Context.MODE_PRIVATE);
                    singletonStateManager = new LocalStateManager(prefs);
                }
            }
        }
        return singletonStateManager;
    }

    public boolean deleteObject(Class<?> c) {
        // commit() writes synchronously and returns whether the write succeeded.
        return sharedPrefs.edit().remove(c.getName()).commit();
    }

    public <T> T getObject(Class<T> c) {
        T result = null;
        if (c != null) {
            String objectKey = c.getName();
            String objectJson = sharedPrefs.getString(objectKey, null);
            if (objectJson != null) {
                try {
                    // Any parse failure is swallowed, so null covers a missing entry, a null
                    // class, and JSON that no longer matches the class.
                    result = jackson.readValue(objectJson, c);
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    public boolean persistObject(Object o) {
        if (o != null) {
            try {
                String objectJson = jackson.writeValueAsString(o);
                // The runtime class is the key, so a subclass instance is stored under the
                // subclass name and getObject(superclass) will not find it.
                String objectKey = o.getClass().getName();
                Log.i(TAG, "persisting object " + o + " using key " + objectKey);
                return sharedPrefs.edit().putString(objectKey, objectJson).commit();
            } catch (Exception e) {
                Log.e(TAG, "problem persisting object " + o, e);
            }
        }
        return false;
    }

}
