/*
 * Formats messages with String.format and writes them to logcat under the shared TAG at debug or
 * error level.
 */
package com.GarviVex.FastestSms.sbTelephony;

import android.util.Log;

/**
 * printf-style debug and error logging under one tag.
 */
public class LogTag {

    public static final String TAG = "FastestSms";

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
