package com.GarviVex.FastestSms.sbTelephony;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values the app keeps for itself (theme, EULA and rating state, ad profile, APN), in the default
 * shared preferences so that the settings screen's values (global_theme, apn_mmsc) are the ones read.
 * getInt/getLong give -1 and getString null when a key is unset; a value the settings screen stored
 * as text is parsed.
 */
public class PersistentSharedPreferences {

    private static PersistentSharedPreferences sInstance;

    final Context mContext;
    private final SharedPreferences mPrefs;

    PersistentSharedPreferences(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized PersistentSharedPreferences getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new PersistentSharedPreferences(app);
        }
        return sInstance;
    }

    public String getString(String key) {
        Object value = mPrefs.getAll().get(key);
        return value == null ? null : value.toString();
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }

    public long getLong(String key) {
        Object value = mPrefs.getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).commit();
    }

    public boolean getBooleanComplex(String key, boolean defValue) {
        Object value = mPrefs.getAll().get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defValue;
    }

    public void putBooleanComplex(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }
}
