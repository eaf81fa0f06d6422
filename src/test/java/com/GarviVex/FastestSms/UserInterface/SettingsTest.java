package com.GarviVex.FastestSms.UserInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.ListView;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.TFWebHelper;
import com.GarviVex.FastestSms.host.HostProviders;
import com.GarviVex.FastestSms.sbTelephony.DownloadManager;
import com.GarviVex.FastestSms.sbTelephony.SharedPreferencesManager;
import com.GarviVex.FastestSms.sbTelephony.TransactionSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		HostProviders.register();
	}

	static MainActivity launch(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	static MainActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		return launch(intent);
	}

	/** A message of the given box (1 inbox, 2 sent) from/to the address; its thread is made. */
	static long addSms(String address, String body, int type, long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("type", type);
		v.put("date", date);
		v.put("read", 1);
		Context context = RuntimeEnvironment.getApplication();
		Uri uri = context.getContentResolver().insert(Uri.parse("content://sms"), v);
		android.database.Cursor c = context.getContentResolver().query(uri, new String[] {"thread_id"}, null, null, null);
		c.moveToFirst();
		long thread = c.getLong(0);
		c.close();
		return thread;
	}

	/** Opens the thread the way a tap in the conversation list does. */
	static ConversationFragment openThread(MainActivity main, long threadId) {
		ConversationsListingFragment list = (ConversationsListingFragment) main.getSupportFragmentManager()
				.findFragmentByTag(ConversationsListingFragment.class.getName());
		list.openThread(threadId);
		ShadowLooper.idleMainLooper();
		return main.mConversationFragment;
	}

	static EditPreferencesActivity openSettings(MainActivity main) {
		assertTrue(shadowOf(main).clickMenuItem(R.id.settings));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(EditPreferencesActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(EditPreferencesActivity.class, started).setup().get();
	}

	/** Taps the settings row showing the title; returns the dialog it opens, if any. */
	static AlertDialog tap(EditPreferencesActivity settings, String title) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Preference p = (Preference) list.getAdapter().getItem(i);
			if (title.equals(String.valueOf(p.getTitle()))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return (AlertDialog) ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void settingsOpenFromTheConversationMenuAndHoldEveryPreferenceTheCodeReads() {
		EditPreferencesActivity settings = openSettings(launch());
		String[] keys = { "global_theme", "pref_conversation_use_signature", "pref_conversation_signature",
			SharedPreferencesManager.SHOW_UNLOCK_INFO_WHEN, SharedPreferencesManager.SHOW_CONTACT_NAME_IN_UNLOCK,
			"pref_conversation_translate_animations", "pref_main_conversation_translate_animations",
			"pref_use_flurry", EditPreferencesActivity.DELETE_OLD_MESSAGES, DownloadManager.AUTO_RETRIEVE,
			DownloadManager.RETRIEVE_DURING_ROAMING, TransactionSettings.PREF_MMSC,
			TFWebHelper.AD_PROFILE_SERVER_URL, "pref_number_of_ad_events", "pref_bubble_colors" };
		for (String key : keys)
			assertNotNull(key, settings.findPreference(key));

		// What the screen writes is what the readers see.
		tap(settings, "Delete old messages");
		tap(settings, "Send usage statistics");
		assertTrue(SharedPreferencesManager.getInstance(settings).getBooleanComplex(EditPreferencesActivity.DELETE_OLD_MESSAGES, false));
		assertTrue(EditPreferencesActivity.useFlurry(settings));
		tap(settings, "Show message text").getListView().performItemClick(null, 2, 2);
		assertEquals(1, SharedPreferencesManager.getInstance(settings).getIntFromStringSafe(SharedPreferencesManager.SHOW_UNLOCK_INFO_WHEN));
	}

	@Test
	public void choosingTheDarkThemeRestartsTheMainScreenDark() {
		EditPreferencesActivity settings = openSettings(launch());
		tap(settings, "Theme").getListView().performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();

		assertTrue(settings.isFinishing());
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("LOADING_THEME", false));

		MainActivity main = launch(restart);
		assertEquals(R.style.AppThemeDark, (int) shadowOf(main).callGetThemeResId());
		// readIntent took the theme reload as a launcher start: the conversation list is shown.
		assertEquals("START_NEW_CONVERSATION", main.getIntent().getAction());
		assertEquals(0xFF000000, EditPreferencesActivity.getDefaultBackgroundColor(main));
	}
}
