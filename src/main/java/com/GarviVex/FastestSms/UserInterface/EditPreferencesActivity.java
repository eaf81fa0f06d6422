package com.GarviVex.FastestSms.UserInterface;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;
import com.GarviVex.FastestSms.sbTelephony.SharedPreferencesManager;

/**
 * The settings screen (res/xml/preferences.xml) and the keys and helpers the other classes use to
 * read what it stores. A theme change reloads MainActivity with LOADING_THEME.
 */
public class EditPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static String ME_BUBBLE_COLOR = "pref_me_bubble_color";
	public static String THEM_BUBBLE_COLOR = "pref_them_bubble_color";
	public static String DELETE_OLD_MESSAGES = "pref_key_auto_delete";

	// Shows the EULA on every start when true; for testing only.
	public static boolean DEBUGFORCESHOWEULA = false;

	static String GLOBAL_THEME = "global_theme";
	static String CONVERSATION_TRANSLATE_ANIMATIONS = "pref_conversation_translate_animations";
	static String MAIN_CONVERSATION_TRANSLATE_ANIMATIONS = "pref_main_conversation_translate_animations";
	static String USE_FLURRY = "pref_use_flurry";
	static String NUMBER_OF_AD_EVENTS = "pref_number_of_ad_events";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// The list entries are the meanings of the values MainActivity and UnlockActivity compare.
		ListPreference theme = (ListPreference) findPreference(GLOBAL_THEME);
		theme.setEntries(new CharSequence[] {"Light", "Dark", "Grey"});
		theme.setEntryValues(new CharSequence[] {"0", "1", "2"});

		ListPreference unlockInfo = (ListPreference) findPreference(SharedPreferencesManager.SHOW_UNLOCK_INFO_WHEN);
		unlockInfo.setEntries(new CharSequence[] {"Always", "While holding the screen", "Never"});
		unlockInfo.setEntryValues(new CharSequence[] {"3", "2", "1"});

		Preference adEvents = findPreference(NUMBER_OF_AD_EVENTS);
		adEvents.setSummary(String.valueOf(getNumberOfAdEvents(this)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * The theme is applied in MainActivity.onCreate, so a new theme restarts it; LOADING_THEME makes
	 * its conversation screen open the conversation list as on a launcher start.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (GLOBAL_THEME.equals(key)) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.putExtra("LOADING_THEME", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	public static boolean showConversationTranslateAnimations(Context context) {
		return SharedPreferencesManager.getInstance(context).getBooleanComplex(CONVERSATION_TRANSLATE_ANIMATIONS, true);
	}

	public static boolean showMainConversationTranslateAnimations(Context context) {
		return SharedPreferencesManager.getInstance(context).getBooleanComplex(MAIN_CONVERSATION_TRANSLATE_ANIMATIONS, true);
	}

	public static boolean useFlurry(Context context) {
		return SharedPreferencesManager.getInstance(context).getBooleanComplex(USE_FLURRY, false);
	}

	public static long getNumberOfAdEvents(Context context) {
		long numAdEvents = PersistentSharedPreferences.getInstance(context).getLong(NUMBER_OF_AD_EVENTS);
		if (numAdEvents == -1) numAdEvents = 0;
		return numAdEvents;
	}

	public static void setNumberOfAdEvents(Context context, long value) {
		PersistentSharedPreferences.getInstance(context).putLong(NUMBER_OF_AD_EVENTS, value);
	}

	/**
	 * Background of the conversation list for the theme MainActivity applies.
	 */
	public static int getDefaultBackgroundColor(Context context) {
		int savedTheme = PersistentSharedPreferences.getInstance(context).getInt(GLOBAL_THEME);
		if (savedTheme == 1) return context.getResources().getColor(R.color.black);
		if (savedTheme == 2) return context.getResources().getColor(R.color.grey_background);
		return context.getResources().getColor(R.color.main_list_color);
	}
}
