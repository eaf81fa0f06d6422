package com.GarviVex.FastestSms.sbTelephony;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Message helpers.
 */
public class MessageUtils {

    /** The device's own number (the SIM's line 1 number), or null when unknown. */
    public static String getLocalNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }
}
