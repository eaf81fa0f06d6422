// Stand-in for the Flurry Analytics SDK: the static calls the app makes, written from its call
// sites. Nothing is sent anywhere; sessions and events only go to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session ended");
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, eventId);
	}
}
