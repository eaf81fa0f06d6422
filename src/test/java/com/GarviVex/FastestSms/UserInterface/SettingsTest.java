/*
 * Checks the settings screen against the code that reads it. Every preference key used elsewhere
 * must be present, and values written by tapping rows must be seen by the readers. Choosing the
 * dark theme must restart MainActivity dark, a signature must be appended to a sent SMS, and
 * bubble colours chosen in BubblePreferences must recolour conversation rows. Other tests share
 * the static helpers: host setup, launch through the EULA, seeding SMS rows, and opening a thread,
 * opening settings or tapping a settings row by title. Each helper idles the main looper so that
 * posted work has run before it returns.
 */
package com.GarviVex.FastestSms.UserInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.TFWebHelper;
import com.GarviVex.FastestSms.host.HostProviders;
import com.GarviVex.FastestSms.sbTelephony.DownloadManager;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;
import com.GarviVex.FastestSms.sbTelephony.SharedPreferencesManager;
import com.GarviVex.FastestSms.sbTelephony.TransactionSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		prepareHost();
	}

	/** Providers registered, icon prompt off, the app the default SMS app. */
	public static void prepareHost() {
		HostProviders.register();
		Context context = RuntimeEnvironment.getApplication();
		PersistentSharedPreferences.getInstance(context).putBooleanComplex(IconPlacementUI.ICON_NEVER_AGAIN, true);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
	}

	public static void idle() {
		// Advances the main looper by three seconds, running the work that falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	static MainActivity launch(Intent intent) {
		// EulaGate accepts the EULA only if this start put it up. Otherwise the activity is
		// returned untouched.
		MainActivity main = EulaGate.accept(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
		idle();
		return main;
	}

	static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	public static MainActivity launch() {
		return launch(launcherIntent());
	}

	/** A message of the given box (1 inbox, 2 sent) from/to the address; its thread is made. */
	public static long addSms(String address, String body, int type, long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("type", type);
		v.put("date", date);
		// Marked read so that seeded rows add no unread count.
		v.put("read", 1);
		Context context = RuntimeEnvironment.getApplication();
		Uri uri = context.getContentResolver().insert(Uri.parse("content://sms"), v);
		Cursor c = context.getContentResolver().query(uri, new String[] {"thread_id"}, null, null, null);
		c.moveToFirst();
		long thread = c.getLong(0);
		c.close();
		return thread;
	}

	/** Taps the thread's row in the conversation list; returns the conversation pane. */
	static ConversationFragment openThread(MainActivity main, long threadId) {
		ListView list = (ListView) main.getSlidingMenu().getMenu().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == threadId) {
				list.performItemClick(list.getChildAt(i), i, threadId);
				idle();
				// Returns the activity's conversation fragment field once the tap's work has been
				// idled.
				return main.mConversationFragment;
			}
		}
		throw new AssertionError("thread " + threadId + " not in the list");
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
				// The click gets a row view built fresh from the adapter instead of one taken from
				// the list's children.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				idle();
				// This is the latest dialog shown anywhere. A row that opens none returns whatever
				// dialog was shown last, or null.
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
			TFWebHelper.AD_PROFILE_SERVER_URL, "pref_number_of_ad_events" };
		// Each key must resolve to a preference on the screen; the key doubles as the failure
		// message.
		for (String key : keys)
			assertNotNull(key, settings.findPreference(key));

		// What the screen writes is what the readers see.
		tap(settings, "Delete old messages");
		// Each of these two checkbox rows is tapped once and goes from off to on, as the asserts
		// below expect.
		tap(settings, "Send usage statistics");
		assertTrue(SharedPreferencesManager.getInstance(settings).getBooleanComplex(EditPreferencesActivity.DELETE_OLD_MESSAGES, false));
		assertTrue(EditPreferencesActivity.useFlurry(settings));
		// Picking position 2 of the Show message text list stores the integer 1.
		tap(settings, "Show message text").getListView().performItemClick(null, 2, 2);
		idle();
		assertEquals(1, SharedPreferencesManager.getInstance(settings).getIntFromStringSafe(SharedPreferencesManager.SHOW_UNLOCK_INFO_WHEN));
	}

	@Test
	public void choosingTheDarkThemeRestartsTheMainScreenDark() {
		EditPreferencesActivity settings = openSettings(launch());
		// Position 1 of the Theme list is the dark theme.
		tap(settings, "Theme").getListView().performItemClick(null, 1, 1);
		idle();

		assertTrue(settings.isFinishing());
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// LOADING_THEME marks the restart as a theme reload.
		assertTrue(restart.getBooleanExtra("LOADING_THEME", false));

		MainActivity main = launch(restart);
		assertEquals(R.style.AppThemeDark, (int) shadowOf(main).callGetThemeResId());
		// readIntent took the theme reload as a launcher start: the conversation list is shown.
		assertEquals("START_NEW_CONVERSATION", main.getIntent().getAction());
		// The dark theme's default background is opaque black.
		assertEquals(0xFF000000, EditPreferencesActivity.getDefaultBackgroundColor(main));
	}

	@Test
	public void aSignatureSetInSettingsIsAppendedToTheNextSms() {
		long thread = addSms("+15551230002", "Hi", 1, System.currentTimeMillis() - 60000);
		MainActivity main = launch();
		EditPreferencesActivity settings = openSettings(main);
		// Switches the signature on, then opens its text dialog. The text is set through the
		// preference's edit field before OK is pressed.
		tap(settings, "Use signature");
		AlertDialog dialog = tap(settings, "Signature");
		((EditTextPreference) settings.findPreference("pref_conversation_signature")).getEditText().setText("-- Bob");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		ConversationFragment conversation = openThread(main, thread);
		View sms = conversation.mFragmentView.findViewById(R.id.send_sms);
		((TextView) sms.findViewById(R.id.msgEditText)).setText("See you");
		sms.findViewById(R.id.sendButton).performClick();
		idle();
		// The signature is appended after a space: "See you" becomes "See you -- Bob".
		assertEquals("See you -- Bob", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void bubbleColoursChosenInBubbleSettingsRecolourTheBubbles() {
		long thread = addSms("+15551230003", "Hello", 1, System.currentTimeMillis() - 60000);
		addSms("+15551230003", "Hi there", 2, System.currentTimeMillis() - 30000);
		MainActivity main = launch();
		openThread(main, thread);
		// Bubble settings is reached from the message menu of row 0.
		ConversationJobsTest.messageMenu(main, 0, R.string.bubble_settings);
		Intent bubbleSettings = shadowOf(main).getNextStartedActivity();
		BubblePreferences bubbles = Robolectric.buildActivity(BubblePreferences.class, bubbleSettings).setup().get();
		ViewGroup rows = (ViewGroup) bubbles.findViewById(android.R.id.content);
		rows = (ViewGroup) rows.getChildAt(0);
		// Colour swatches carry their colour as the view tag. Row 1 sets the sent (me) bubble and
		// row 3 the received (them) bubble, as the asserts below show.
		rows.getChildAt(1).findViewWithTag(0xFFE53935).performClick();
		rows.getChildAt(3).findViewWithTag(0xFF1E88E5).performClick();
		bubbles.finish();

		ConversationFragment conversation = openThread(main, thread);
		ListView list = conversation.getListView();
		int me = 0, them = 0;
		// Each bubble's colour is read from the PorterDuff filter on its text background. Where
		// several rows of one kind exist, the last one wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView meText = (TextView) row.findViewById(R.id.meText);
			TextView themText = (TextView) row.findViewById(R.id.themText);
			if (meText != null)
				me = ((PorterDuffColorFilter) meText.getBackground().getColorFilter()).getColor();
			if (themText != null)
				them = ((PorterDuffColorFilter) themText.getBackground().getColorFilter()).getColor();
		}
		assertEquals(0xFFE53935, me);
		assertEquals(0xFF1E88E5, them);

		// On a dark grey bubble the text is white.
		rows.getChildAt(1).findViewWithTag(0xFF424242).performClick();
		list = openThread(main, thread).getListView();
		// Row 1 is the later, sent message. With a 0xFF424242 bubble its text colour must become
		// white.
		assertEquals(0xFFFFFFFF, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.meText)).getCurrentTextColor());
	}
}
