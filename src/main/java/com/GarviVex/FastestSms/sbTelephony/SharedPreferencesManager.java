package com.GarviVex.FastestSms.sbTelephony;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings (the keys of res/xml/preferences.xml) and the screens' state flags, in the
 * default shared preferences the settings screen writes. getInt gives -1 and getString null when a
 * key is unset.
 */
public class SharedPreferencesManager {

    public static String CONVERSATION_ACTIVITY_ACTIVE = "conversation_activity_active";
    public static String CONVERSATION_MAIN_ACTIVITY_ACTIVE = "conversation_main_activity_active";
    public static String SHOW_UNLOCK_INFO_WHEN = "pref_show_unlock_info_when";
    public static String SHOW_CONTACT_NAME_IN_UNLOCK = "pref_show_contact_name_in_unlock";

    private static SharedPreferencesManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private SharedPreferencesManager(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized SharedPreferencesManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new SharedPreferencesManager(app);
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
        Object value = mPrefs.getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return -1;
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }

    // For list preferences, which keep their value as text: -1 when unset or not a number.
    public int getIntFromStringSafe(String key) {
        Object value = mPrefs.getAll().get(key);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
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
