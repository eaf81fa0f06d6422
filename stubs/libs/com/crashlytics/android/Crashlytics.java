// Stand-in for the Crashlytics SDK: the static calls the app makes, written from its call sites.
// No crash reports are sent; logged exceptions only go to the log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.d(TAG, "started");
	}

	public static void logException(Throwable throwable) {
		Log.w(TAG, throwable);
	}
}
