/*
 * Feeds incoming SMS to the app the way the platform does and checks each effect end to end.
 * deliverPdu builds a raw GSM SMS-DELIVER PDU; receive() broadcasts it, runs the
 * ProcessMessagesService start it triggers by hand and waits for that service's worker thread; the
 * tests then read the SMS inbox, the posted notification, UnlockActivity and MainActivity. setUp
 * gives every test a contact for ALICE, the app as default SMS package and a locked keyguard, so
 * an arriving message opens the unlock screen unless a test unlocks first. Other tests cover the
 * utility and restore receivers and the jog buttons' layout.
 */
package com.GarviVex.FastestSms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.GarviVex.FastestSms.UserInterface.EulaGate;
import com.GarviVex.FastestSms.UserInterface.MainActivity;
import com.GarviVex.FastestSms.UserInterface.UnlockActivity;
import com.GarviVex.FastestSms.host.HostProviders;
import com.GarviVex.FastestSms.sbTelephony.Contact;
import com.GarviVex.FastestSms.sbTelephony.LogObject;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

/** Jobs 16, 17, 20, 22: an SMS arriving, its notification and unlock screen, and the utility receivers. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ReceiveSmsJobsTest {

	static final String ALICE = "+15551230001";
	Application app;
	NotificationManager nm;

	@Before
	public void setUp() {
		HostProviders.register();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		PersistentSharedPreferences.getInstance(app).putBooleanComplex(com.GarviVex.FastestSms.UserInterface.IconPlacementUI.ICON_NEVER_AGAIN, true);
		// SMS_DELIVER is meant for the default SMS app, so the app takes that role before any
		// receive() call.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		// Cached contact lookups can outlive a single test, so they are dropped before the contact
		// below is added.
		Contact.invalidateCache();
		// The data1 value matches the sender number exactly, which lets the notification title and
		// unlock screen show the display name the tests assert.
		ContentValues contact = new ContentValues();
		contact.put("display_name", "Alice Martin");
		contact.put("data1", ALICE);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contact);
		// A locked keyguard makes an arriving message start UnlockActivity; the tests that want no
		// unlock screen set this back to false.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
	}

	static void idle() {
		// Runs every main-looper task due within the next three seconds of virtual time, including
		// delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** A GSM SMS-DELIVER PDU (7-bit text) as the radio hands it over. */
	static byte[] deliverPdu(String from, String text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The sender must start with '+' followed only by digits; the '+' is dropped and expressed
		// by the 0x91 type byte instead.
		String digits = from.substring(1);
		o.write(0);                    // no SMSC
		o.write(0x04);                 // SMS-DELIVER
		// The address length counts digits, not the bytes written for them.
		o.write(digits.length());
		o.write(0x91);                 // international number
		// Digits are packed two per byte with the second digit in the high nibble, and an odd last
		// digit is padded with 0xF: for "15551230001" the first byte is 0x51 and the last is 0xF1.
		for (int i = 0; i < digits.length(); i += 2) {
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			o.write(high << 4 | (digits.charAt(i) - '0'));
		}
		o.write(0);                    // PID
		o.write(0);                    // DCS: 7-bit default alphabet
		// Seven fixed octets fill the service-centre time-stamp field the format places between
		// DCS and the user-data length.
		o.write(new byte[] { 0x42, 0x21, 0x30, 0x21, 0x43, 0x05, 0x00 }, 0, 7);
		// With the 7-bit alphabet the user-data length counts characters (septets), not bytes.
		o.write(text.length());
		// Each character's seven bits are appended above the bits already held in acc, and a byte
		// is written whenever eight or more are held. For "Hi": 'H' (0x48) leaves acc 0x48 with 7
		// bits; 'i' (0x69) shifted by 7 makes acc 0x34C8 with 14 bits, so 0xC8 is written and 0x34
		// stays with 6 bits.
		int acc = 0, bits = 0;
		for (char ch : text.toCharArray()) {
			acc |= (ch & 0x7F) << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8)
				o.write(acc & 0xFF);
		}
		// Any remaining bits form a final partial byte; in the "Hi" example this writes 0x34.
		if (bits > 0)
			o.write(acc & 0xFF);
		return o.toByteArray();
	}

	/** The system's SMS_DELIVER broadcast; the service it starts is run as the system would run it. */
	void receive(String from, String text) throws Exception {
		// The extras match the platform's SMS_DELIVER intent: an Object[] of PDU byte arrays and
		// the "3gpp" format string that says how to parse them.
		Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(app.getPackageName())
				.putExtra("pdus", new Object[] { deliverPdu(from, text) }).putExtra("format", "3gpp");
		app.sendBroadcast(deliver);
		idle();
		// The broadcast can start other services too, so started services are skipped until the
		// ProcessMessagesService one.
		Intent started = shadowOf(app).getNextStartedService();
		while (!ProcessMessagesService.class.getName().equals(started.getComponent().getClassName()))
			started = shadowOf(app).getNextStartedService();
		// The receiver forwards the decoded text, so this also proves the PDU above decodes back
		// to the original string.
		assertEquals(ProcessMessagesService.RECEIVER_ACTION_SMS, started.getAction());
		assertEquals(text, started.getStringExtra("message"));
		// Threads already alive are recorded so that only those the service starts are joined
		// below.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Robolectric only records started services, so the service is created and given its start
		// command here.
		Robolectric.buildService(ProcessMessagesService.class, started).create().startCommand(0, 1);
		// The service stores the message and notifies on a thread of its own: wait for it to end.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t))
				t.join(10000);
		// Lets main-thread work posted by the worker, such as the notification and the activity
		// start, run before the test reads it.
		idle();
	}

	Cursor inbox() {
		// Ascending date puts the first message first and the newest last, which moveToLast relies
		// on later.
		return app.getContentResolver().query(Uri.parse("content://sms/inbox"),
				new String[] { "thread_id", "body", "read" }, null, null, "date ASC");
	}

	@Test
	public void receivedSmsIsStoredNotifiedAndShownOnTheUnlockScreen() throws Exception {
		receive(ALICE, "Lunch at noon?");
		Cursor c = inbox();
		assertTrue(c.moveToFirst());
		// Kept to prove the second message joins the same thread.
		long thread = c.getLong(0);
		assertEquals("Lunch at noon?", c.getString(1));
		c.close();

		Notification n = shadowOf(nm).getNotification(1230);
		assertEquals("Alice Martin", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The thread id travels as a String extra, hence the String.valueOf comparison.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("FROM_NOTIFICATION", open.getAction());
		assertEquals(String.valueOf(thread), open.getStringExtra("thread_id"));

		// Started only because setUp left the keyguard locked.
		Intent unlock = shadowOf(app).getNextStartedActivity();
		assertEquals(UnlockActivity.class.getName(), unlock.getComponent().getClassName());
		assertEquals(ALICE, unlock.getStringExtra("address"));
		assertEquals("Lunch at noon?", unlock.getStringExtra("message"));

		// A second message from the same sender lands in the same thread.
		receive(ALICE, "Are you coming?");
		c = inbox();
		c.moveToLast();
		assertEquals(thread, c.getLong(0));
		assertEquals(2, c.getCount());
		c.close();
		// The same notification is updated rather than a second one posted, its number counting
		// both messages.
		assertEquals(2, shadowOf(nm).getNotification(1230).number);
	}

	@Test
	public void unlockScreenShowsTheMessageAndJogUnlockOpensTheThread() throws Exception {
		// With this signature stored, an incoming text ending in " -- Al" is shown without it on
		// the unlock screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_conversation_signature", "-- Al").commit();
		receive(ALICE, "Lunch at noon? -- Al");
		ActivityController<UnlockActivity> controller = Robolectric.buildActivity(UnlockActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		UnlockActivity unlock = controller.get();
		idle();
		assertEquals("Alice Martin says:", ((TextView) unlock.findViewById(R.id.quickMessageSentName)).getText().toString());
		TextView text = (TextView) unlock.findViewById(R.id.quickMessageText);
		assertEquals("Lunch at noon?", text.getText().toString());
		assertEquals(View.VISIBLE, text.getVisibility());
		com.GarviVex.FastestSms.UserInterface.ConversationJobsTest.png(unlock, "unlock");

		// Drag the Unlock knob across the track.
		View jog = unlock.findViewById(R.id.dismissUnlockJogButtons);
		long t = SystemClock.uptimeMillis();
		// DOWN near the left edge and UP near the right edge 300 ms later count as a full drag
		// across the knob's track.
		jog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		jog.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, jog.getWidth() - 10, 10, 0));
		// Up to five rounds, fifteen seconds of looper time, are allowed for the activity to
		// finish.
		for (int i = 0; i < 5 && !unlock.isFinishing(); i++)
			idle();
		assertTrue(unlock.isFinishing());
		// Unlocking cancels the message notification.
		assertNull(shadowOf(nm).getNotification(1230));
		Intent open = shadowOf(unlock).getNextStartedActivity();
		assertEquals("START_FROM_UNLOCK", open.getAction());

		MainActivity main = EulaGate.accept(Robolectric.buildActivity(MainActivity.class, open).setup().get());
		idle();
		assertFalse(main.getSlidingMenu().isSlidingEnabled());
		assertEquals("Alice Martin <" + ALICE + ">", String.valueOf(main.getActionBar().getTitle()));
		Cursor c = inbox();
		c.moveToFirst();
		// Opening the thread from the unlock screen marks the message read.
		assertEquals(1, c.getInt(2));
		c.close();
	}

	@Test
	public void unlockScreenNeverModeHidesTheTextAndEndBroadcastClosesIt() throws Exception {
		// Mode "1" keeps the message text hidden on the unlock screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_show_unlock_info_when", "1").commit();
		receive(ALICE, "Secret");
		UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(View.INVISIBLE, unlock.findViewById(R.id.quickMessageText).getVisibility());
		// The END_UNLOCK_ACTIVITY broadcast alone is enough to close the screen.
		unlock.sendBroadcast(new Intent(UnlockActivity.END_UNLOCK_ACTIVITY));
		idle();
		assertTrue(unlock.isFinishing());
	}

	@Test
	public void unlockScreenHoldModeHidesTheTextAgainAfterAQuickTouch() throws Exception {
		// Mode "2" shows the text only while the knob is held.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_show_unlock_info_when", "2").commit();
		receive(ALICE, "Secret");
		UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		idle();
		View jog = unlock.findViewById(R.id.dismissUnlockJogButtons);
		long t = SystemClock.uptimeMillis();
		jog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A 100 ms tap with no movement lifts the hold, so the text is hidden again afterwards.
		jog.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
		idle();
		assertEquals(View.INVISIBLE, unlock.findViewById(R.id.quickMessageText).getVisibility());
	}

	@Test
	public void notificationOpensTheThreadAndIsCleared() throws Exception {
		// An unlocked keyguard means no unlock screen starts, which the next assertion checks.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
		receive(ALICE, "Lunch at noon?");
		assertNull(shadowOf(app).getNextStartedActivity());
		Intent open = shadowOf(shadowOf(nm).getNotification(1230).contentIntent).getSavedIntent();

		MainActivity main = EulaGate.accept(Robolectric.buildActivity(MainActivity.class, open).setup().get());
		idle();
		// Opening the thread through the notification's intent cancels that notification.
		assertNull(shadowOf(nm).getNotification(1230));
		Cursor c = inbox();
		c.moveToFirst();
		assertEquals(1, c.getInt(2));
		c.close();

		// A message for the thread on screen shows up in it at once, without a notification.
		receive(ALICE, "Running late");
		// A message for the thread on screen posts no notification and appears in the open list as
		// its second row.
		assertNull(shadowOf(nm).getNotification(1230));
		assertEquals(2, ((android.support.v4.app.ListFragment) main.getSupportFragmentManager().findFragmentByTag(
				com.GarviVex.FastestSms.UserInterface.ConversationFragment.class.getName())).getListView().getCount());
	}

	@Test
	public void smsArrivingInTheOpenThreadIsLeftRead() throws Exception {
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
		receive(ALICE, "Lunch at noon?");
		MainActivity main = EulaGate.accept(Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get());
		idle();
		ListView threads = (ListView) main.getSlidingMenu().getMenu().findViewById(android.R.id.list);
		// Clicking the first conversation in the sliding menu opens that thread.
		threads.performItemClick(threads.getChildAt(0), 0, threads.getItemIdAtPosition(0));
		idle();

		receive(ALICE, "Running late");
		// Arriving in the open thread, the new message is stored both read and seen, leaving no
		// rows with either flag unset.
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/inbox"), null, "read=0 OR seen=0", null, null);
		assertEquals(0, c.getCount());
		c.close();
		main.getSlidingMenu().showMenu(false);
		idle();
		// The conversation list no longer shows that thread as unread.
		assertEquals(View.INVISIBLE, threads.getChildAt(0).findViewById(R.id.conversation_item_unread).getVisibility());
	}

	@Test
	public void utilityReceiversDeleteTheLogFileRestartAndRestore() throws Exception {
		// The log file is created first so its deletion by the receiver can be observed.
		File log = new File(Environment.getExternalStorageDirectory(), LogObject.fileNameAndPath);
		log.getParentFile().mkdirs();
		log.createNewFile();
		app.sendBroadcast(new Intent(TFUtilityBroadcastReceiver.DELETE_LOG_FILE).setPackage(app.getPackageName()));
		idle();
		assertFalse(log.exists());
		assertEquals("Log File Cleared", ShadowToast.getTextOfLatestToast());

		app.sendBroadcast(new Intent(TFUtilityBroadcastReceiver.RESTART_FRANKENSTEIN).setPackage(app.getPackageName()));
		idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// An explicit-component broadcast reaches TFRestoreBackupReceiver without any action
		// string.
		app.sendBroadcast(new Intent(app, TFRestoreBackupReceiver.class));
		idle();
		assertEquals("5555550100", TFBackupAgent.FILES_BACKUP_KEY);
		// The receiver's observer is set once it has handled the broadcast.
		assertNotNull(TFRestoreBackupReceiver.mRestoreObserver);
	}

	@Test
	public void twoSmsHandedOverTogetherKeepTheirOwnSenders() throws Exception {
		// The running service gets the second start command before the first message's worker ends.
		Intent first = new Intent(app, ProcessMessagesService.class).setAction(ProcessMessagesService.RECEIVER_ACTION_SMS)
				.putExtra("address", ALICE).putExtra("message", "From Alice");
		Intent second = new Intent(first).putExtra("address", "+15551230002").putExtra("message", "From Bob");
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		ProcessMessagesService service = Robolectric.buildService(ProcessMessagesService.class, first).create().get();
		// Two start commands with separate start ids arrive back to back without waiting for the
		// first worker to end.
		service.onStartCommand(first, 0, 1);
		service.onStartCommand(second, 0, 2);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t))
				t.join(10000);
		// The unlock activities are compared as a set because the two workers may finish in either
		// order; each entry must still pair an address with its own message.
		java.util.Set<String> shown = new java.util.HashSet<String>();
		for (Intent unlock; (unlock = shadowOf(app).getNextStartedActivity()) != null; )
			shown.add(unlock.getStringExtra("address") + ": " + unlock.getStringExtra("message"));
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList(ALICE + ": From Alice", "+15551230002: From Bob")), shown);
	}

	@Test
	public void jogButtonsMadeInCodeLayOutWithTheirImages() {
		JogDismissUnlockButtons jog = new JogDismissUnlockButtons(app);
		// Built in code rather than inflated, then measured at exactly 480 px wide with
		// unspecified height and laid out, the at-rest state shows only the normal image.
		jog.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		jog.layout(0, 0, 480, jog.getMeasuredHeight());
		assertEquals(View.VISIBLE, jog.findViewById(R.id.unlockNormalImage).getVisibility());
		assertEquals(View.INVISIBLE, jog.findViewById(R.id.unlockConfirmImage).getVisibility());
	}
}
