package com.GarviVex.FastestSms.sbTelephony;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * The MMSC (and the MMS proxy, if any) the MMS transactions talk to. The MMSC set in the
 * apn_mmsc setting (MmsApnDialogPreferences, or copied there by getAPNValues) comes first;
 * without one, the MMS APN of the current carrier (content://telephony/carriers/current).
 */
public class TransactionSettings {

    private static final String TAG = "TransactionSettings";

    public static final String PREF_MMSC = "apn_mmsc";

    public static String[] APN_PROJECTION = { "type", "mmsc", "mmsproxy", "mmsport" };
    private static final int COLUMN_TYPE = 0;
    private static final int COLUMN_MMSC = 1;
    private static final int COLUMN_MMSPROXY = 2;
    private static final int COLUMN_MMSPORT = 3;

    private String mServiceCenter;
    private String mProxyAddress;
    private int mProxyPort = -1;

    /** apnName picks the carrier APN by name; null takes the current one. */
    public TransactionSettings(Context context, String apnName) {
        String mmsc = PersistentSharedPreferences.getInstance(context).getString(PREF_MMSC);
        if (isSet(mmsc)) {
            mServiceCenter = mmsc.trim();
            return;
        }
        String selection = apnName != null ? "apn=?" : null;
        String[] selectionArgs = apnName != null ? new String[] { apnName } : null;
        readApn(context, selection, selectionArgs);
    }

    /**
     * Copies the current carrier's MMSC into the apn_mmsc setting, so it is known when the APN
     * table cannot be read later.
     */
    public static void getAPNValues(Context context) {
        TransactionSettings settings = new TransactionSettings(context, null);
        if (settings.mServiceCenter != null)
            PersistentSharedPreferences.getInstance(context).putString(PREF_MMSC, settings.mServiceCenter);
    }

    private void readApn(Context context, String selection, String[] selectionArgs) {
        Cursor cursor;
        try {
            cursor = SqliteWrapper.query(context, context.getContentResolver(),
                    Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"),
                    APN_PROJECTION, selection, selectionArgs, null);
        } catch (RuntimeException e) {
            // the APN table is closed to apps on newer systems
            Log.w(TAG, "APN table not readable", e);
            return;
        }
        if (cursor == null)
            return;
        try {
            while (cursor.moveToNext() && mServiceCenter == null) {
                if (isMmsApn(cursor.getString(COLUMN_TYPE)) && isSet(cursor.getString(COLUMN_MMSC))) {
                    mServiceCenter = cursor.getString(COLUMN_MMSC).trim();
                    mProxyAddress = cursor.getString(COLUMN_MMSPROXY);
                    try {
                        mProxyPort = Integer.parseInt(cursor.getString(COLUMN_MMSPORT));
                    } catch (NumberFormatException e) {
                        mProxyPort = isProxySet() ? 80 : -1;
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    /** An APN of no type, of type "*" or with "mms" among its types serves MMS. */
    private static boolean isMmsApn(String types) {
        if (types == null || types.length() == 0)
            return true;
        for (String type : types.split(",")) {
            if (type.trim().equals("mms") || type.trim().equals("*"))
                return true;
        }
        return false;
    }

    /** "<Not Set>" and "default" are the placeholders of an MMSC nobody set. */
    private static boolean isSet(String value) {
        return value != null && value.trim().length() > 0 && !"<Not Set>".equals(value)
                && !"default".equals(value);
    }

    public String getMmscUrl() {
        return mServiceCenter;
    }

    public String getProxyAddress() {
        return mProxyAddress;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    public boolean isProxySet() {
        return mProxyAddress != null && mProxyAddress.trim().length() != 0;
    }
}
