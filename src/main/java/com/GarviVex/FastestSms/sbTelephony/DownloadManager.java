package com.GarviVex.FastestSms.sbTelephony;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

/**
 * Download state of received MMS notifications (the st column of the message) and whether
 * they are fetched without asking: the auto-download setting, and while roaming the
 * retrieve-during-roaming setting.
 */
public class DownloadManager {

    public static final int STATE_UNSTARTED = 0x80;
    public static final int STATE_DOWNLOADING = 0x81;
    public static final int STATE_TRANSIENT_FAILURE = 0x82;

    /** Settings keys (res/xml/preferences.xml). */
    public static final String AUTO_RETRIEVE = "pref_key_mms_auto_retrieve";
    public static final String RETRIEVE_DURING_ROAMING = "pref_key_mms_retrieve_during_roaming";

    private static DownloadManager sInstance;

    private final Context mContext;
    private boolean mRoaming;

    private final BroadcastReceiver mRoamingStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mRoaming = isNetworkRoaming(context);
        }
    };

    private DownloadManager(Context context) {
        mContext = context;
        mRoaming = isNetworkRoaming(context);
    }

    public static synchronized void init(Context context) {
        if (sInstance == null)
            sInstance = new DownloadManager(context.getApplicationContext());
    }

    public static DownloadManager getInstance() {
        return sInstance;
    }

    /** Follows the phone's roaming state (service state broadcasts) while a conversation is open. */
    public static void registerRoamingStateListener(Context context) {
        init(context);
        sInstance.mRoaming = isNetworkRoaming(context);
        sInstance.mContext.registerReceiver(sInstance.mRoamingStateListener,
                new IntentFilter("android.intent.action.SERVICE_STATE"));
    }

    public static void unregisterRoamingStateListener(Context context) {
        if (sInstance == null)
            return;
        try {
            sInstance.mContext.unregisterReceiver(sInstance.mRoamingStateListener);
        } catch (IllegalArgumentException e) {
            // was not registered
        }
    }

    public static boolean getAutoDownloadState(PersistentSharedPreferences prefs) {
        return prefs.getBooleanComplex(AUTO_RETRIEVE, false);
    }

    /** Auto-download on, and not roaming unless downloads during roaming are allowed too. */
    public static boolean getAutoDownloadState(PersistentSharedPreferences prefs, Context context) {
        boolean roaming = sInstance != null ? sInstance.mRoaming : isNetworkRoaming(context);
        return getAutoDownloadState(prefs)
                && (!roaming || prefs.getBooleanComplex(RETRIEVE_DURING_ROAMING, false));
    }

    /** The state of the message at uri; STATE_UNSTARTED when it has none, 0 once downloaded. */
    public int getState(Uri uri) {
        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri,
                new String[] { "st" }, null, null, null);
        if (cursor == null)
            return STATE_UNSTARTED;
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : STATE_UNSTARTED;
        } finally {
            cursor.close();
        }
    }

    public void markState(Uri uri, int state) {
        ContentValues values = new ContentValues(1);
        values.put("st", state);
        mContext.getContentResolver().update(uri, values, null, null);
    }

    private static boolean isNetworkRoaming(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isNetworkRoaming();
    }
}
