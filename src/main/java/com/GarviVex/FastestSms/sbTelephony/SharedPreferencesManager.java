package com.GarviVex.FastestSms.sbTelephony;

import android.content.Context;

/**
 * The user's settings (the keys of res/xml/preferences.xml) and the screens' state flags, in the
 * default shared preferences the settings screen writes, read as PersistentSharedPreferences reads
 * them. getInt gives -1 and getString null when a key is unset.
 */
public class SharedPreferencesManager extends PersistentSharedPreferences {

    public static String CONVERSATION_ACTIVITY_ACTIVE = "conversation_activity_active";
    public static String CONVERSATION_MAIN_ACTIVITY_ACTIVE = "conversation_main_activity_active";
    public static String SHOW_UNLOCK_INFO_WHEN = "pref_show_unlock_info_when";
    public static String SHOW_CONTACT_NAME_IN_UNLOCK = "pref_show_contact_name_in_unlock";

    private static SharedPreferencesManager sInstance;

    private SharedPreferencesManager(Context context) {
        super(context);
    }

    public static synchronized SharedPreferencesManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new SharedPreferencesManager(app);
        }
        return sInstance;
    }

    // For list preferences, which keep their value as text: -1 when unset or not a number.
    public int getIntFromStringSafe(String key) {
        return getInt(key);
    }
}
