/*
 * Remembers the last string value for each key in a process-wide singleton, so callers can tell
 * whether a value changed.
 */
package com.zenvavan.glocomgo.pw;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public class PwValueStore {
    private ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();
    private static PwValueStore instance;

    private PwValueStore(Context context) {
    }

    /**
     * The context is taken only on the first call, and the constructor does not keep it.
     */
    public static PwValueStore getInstance(Context context) {
        if (instance == null) {
            instance = new PwValueStore(context);
        }
        return instance;
    }

    /**
     * A missing key counts as changed. After putValue("k","a"), checking "a" returns false and
     * checking "b" returns true.
     */
    public boolean hasValueChanged(String key, String value) {
        if (values.get(key) == null)
            return true;
        return !values.get(key).equals(value);
    }

    public String getValue(String key){
        return values.get(key);
    }

    public void putValue(String key, String value) {
        values.put(key, value);
    }
}
