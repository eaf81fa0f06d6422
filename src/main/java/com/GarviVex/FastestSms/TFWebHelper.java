package com.GarviVex.FastestSms;

import android.content.Context;
import android.util.Log;

import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;
import com.GarviVex.FastestSms.sbTelephony.SharedPreferencesManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Talks to the ad-profile server. The constants below are the default global ad profile
 * (TFAdProfile.GlobalAdProfile starts from them); the server's profile is a list of
 * NAME=value lines with the same names. The server's address is the "pref_ad_profile_server_url"
 * setting; without one the defaults are stored.
 */
public class TFWebHelper {

	private static final String DEBUG_TAG = "TFWebHelper";

	public static int NO_AD_PERIOD = 7;                 // days without ads after the first use
	public static int BEGIN_TEXTS_PER_AD = 10;
	public static int END_TEXTS_PER_AD = 4;
	public static int TEXTS_PER_AD_TRANSITION_TIME = 7; // days
	public static int TEXTS_BEFORE_FIRST_AD = 5;
	public static int BEGIN_AD_INTERVAL = 120;          // minutes
	public static int END_AD_INTERVAL = 30;             // minutes
	public static int AD_INTERVAL_TRANSITION_TIME = 4;  // days
	// Days after the no-ad period at which windows 1, 2 and 3 end (doAds); the final window
	// starts one day before the end of the third.
	public static int FIRST_WINDOW_START = 4;
	public static int SECOND_WINDOW_START = 14;
	public static int THIRD_WINDOW_START = 30;
	public static int FOURTH_WINDOW_START = 29;

	public static String AD_PROFILE_SERVER_URL = "pref_ad_profile_server_url";
	static String LAST_SERVER_CONTACT_MS = "ad_profile_last_server_contact_ms";
	static long SERVER_CONTACT_INTERVAL_MS = 24L * 60 * 60 * 1000;
	static String PROFILE_KEY_PREFIX = "adProfile_";

	static String[] PROFILE_NAMES = { "NO_AD_PERIOD", "BEGIN_TEXTS_PER_AD", "END_TEXTS_PER_AD",
		"TEXTS_PER_AD_TRANSITION_TIME", "TEXTS_BEFORE_FIRST_AD", "BEGIN_AD_INTERVAL", "END_AD_INTERVAL",
		"AD_INTERVAL_TRANSITION_TIME", "FIRST_WINDOW_START", "SECOND_WINDOW_START",
		"THIRD_WINDOW_START", "FOURTH_WINDOW_START" };

	private static boolean sStoredProfileLoaded = false;

	/**
	 * True when the server was never reached or the last contact is a day old. The stored profile
	 * is put back into TFAdProfile.GlobalAdProfile once per process here, since its fields start
	 * from the defaults.
	 */
	public static boolean isItTimeToTalkToTheServer(Context context) {
		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(context);
		synchronized (TFWebHelper.class) {
			if (!sStoredProfileLoaded)
				applyProfile(prefs, getStoredProfile(prefs));
		}
		long lastContactMs = prefs.getLong(LAST_SERVER_CONTACT_MS);
		return lastContactMs == -1 || System.currentTimeMillis() - lastContactMs >= SERVER_CONTACT_INTERVAL_MS;
	}

	/**
	 * Reads the global ad profile from the server and stores it where TFAdProfile.GlobalAdProfile
	 * reads it. Values the server leaves out keep their stored value, or the default. The contact
	 * time is only recorded when the profile was read (or no server is set), so a failed contact is
	 * tried again next time. The flag is not used; callers pass false.
	 */
	public static void getGlobalAdProfile(Context context, boolean flag) {
		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(context);
		int[] values = getStoredProfile(prefs);
		boolean read = true;

		String serverUrl = SharedPreferencesManager.getInstance(context).getString(AD_PROFILE_SERVER_URL);
		if (serverUrl != null && serverUrl.trim().length() > 0) {
			try {
				Properties profile = readProfile(serverUrl.trim());
				for (int i = 0; i < PROFILE_NAMES.length; i++) {
					String value = profile.getProperty(PROFILE_NAMES[i]);
					if (value != null)
						values[i] = Integer.parseInt(value.trim());
				}
			} catch (Exception e) {
				Log.d(DEBUG_TAG, "ad profile not read: " + e);
				read = false;
			}
		}
		synchronized (TFWebHelper.class) {
			applyProfile(prefs, values);
		}
		if (read)
			prefs.putLong(LAST_SERVER_CONTACT_MS, System.currentTimeMillis());
	}

	static Properties readProfile(String serverUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			InputStream in = connection.getInputStream();
			Properties profile = new Properties();
			profile.load(in);
			in.close();
			return profile;
		} finally {
			connection.disconnect();
		}
	}

	// In PROFILE_NAMES order; the window starts are the ones GlobalAdProfile keeps, the other
	// values are kept under PROFILE_KEY_PREFIX + name. Unset values are the defaults.
	private static int[] getStoredProfile(PersistentSharedPreferences prefs) {
		int[] values = { NO_AD_PERIOD, BEGIN_TEXTS_PER_AD, END_TEXTS_PER_AD, TEXTS_PER_AD_TRANSITION_TIME,
			TEXTS_BEFORE_FIRST_AD, BEGIN_AD_INTERVAL, END_AD_INTERVAL, AD_INTERVAL_TRANSITION_TIME,
			FIRST_WINDOW_START, SECOND_WINDOW_START, THIRD_WINDOW_START, FOURTH_WINDOW_START };
		int[] stored = new int[PROFILE_NAMES.length];
		for (int i = 0; i < 8; i++)
			stored[i] = prefs.getInt(PROFILE_KEY_PREFIX + PROFILE_NAMES[i]);
		stored[8] = TFAdProfile.GlobalAdProfile.getFirstWindowStart(prefs);
		stored[9] = TFAdProfile.GlobalAdProfile.getSecondWindowStart(prefs);
		stored[10] = TFAdProfile.GlobalAdProfile.getThirdWindowStart(prefs);
		stored[11] = TFAdProfile.GlobalAdProfile.getFinalWindowStart(prefs);
		for (int i = 0; i < values.length; i++)
			if (stored[i] != -1)
				values[i] = stored[i];
		return values;
	}

	private static void applyProfile(PersistentSharedPreferences prefs, int[] values) {
		for (int i = 0; i < 8; i++)
			prefs.putInt(PROFILE_KEY_PREFIX + PROFILE_NAMES[i], values[i]);
		TFAdProfile.GlobalAdProfile.noAdPeriod_Days = values[0];
		TFAdProfile.GlobalAdProfile.beginTextsPerAd = values[1];
		TFAdProfile.GlobalAdProfile.endTextsPerAd = values[2];
		TFAdProfile.GlobalAdProfile.textsPerAdTransitionTime_Days = values[3];
		TFAdProfile.GlobalAdProfile.textsBeforeFirstAd = values[4];
		TFAdProfile.GlobalAdProfile.beginAdInterval_Mins = values[5];
		TFAdProfile.GlobalAdProfile.endAdInterval_Mins = values[6];
		TFAdProfile.GlobalAdProfile.adIntervalTransitionTime_Days = values[7];
		TFAdProfile.GlobalAdProfile.putFirstWindowStart(prefs, values[8]);
		TFAdProfile.GlobalAdProfile.putSecondWindowStart(prefs, values[9]);
		TFAdProfile.GlobalAdProfile.putThirdWindowStart(prefs, values[10]);
		TFAdProfile.GlobalAdProfile.putFinalWindowStart(prefs, values[11]);
		sStoredProfileLoaded = true;
	}
}
