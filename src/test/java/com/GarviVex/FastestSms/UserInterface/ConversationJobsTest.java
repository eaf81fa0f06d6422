/*
 * Runs MainActivity under Robolectric and drives a conversation the way a user would. Helpers
 * insert SMS and MMS rows, launch the app, accept the EULA and tap a thread in the sliding-menu
 * list, then read bubbles, pick menu entries or press send. The main looper is idled after each
 * action so posted work and provider reloads finish before the asserts. setUp makes this package
 * the default SMS app, resets static selection state, clears the shadow SmsManager's last send and
 * adds one contact, so each test starts alike. png draws the window and writes it as an image into
 * a screens directory beside the test classes.
 */
package com.GarviVex.FastestSms.UserInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.SelectionOverlay;
import com.GarviVex.FastestSms.host.HostProviders;
import com.GarviVex.FastestSms.sbTelephony.Contact;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2-10: a thread opened in MainActivity's conversation pane, and what is done in it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationJobsTest {

	static final String ALICE = "+15551230001";
	Context context;
	ContentResolver cr;
	long now = System.currentTimeMillis();

	@Before
	public void setUp() {
		HostProviders.register();
		context = RuntimeEnvironment.getApplication();
		cr = context.getContentResolver();
		// Sets IconPlacementUI's never-again flag before any activity starts.
		PersistentSharedPreferences.getInstance(context).putBooleanComplex(IconPlacementUI.ICON_NEVER_AGAIN, true);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
		Contact.invalidateCache();
		// SelectionOverlay keeps static state that outlives a test in the same JVM, so it is reset
		// here.
		SelectionOverlay.mShowSelection = false;
		// Lets tests assert null on the last sent message when nothing should have gone out.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		ContentValues contact = new ContentValues();
		contact.put("display_name", "Alice Martin");
		contact.put("data1", ALICE);
		cr.insert(ContactsContract.Data.CONTENT_URI, contact);
	}

	/**
	 * Inserts one SMS into the given box and returns the thread_id the provider gave it; later
	 * messages to the same address land in that thread.
	 */
	long sms(String box, String address, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("read", 1);
		Uri uri = cr.insert(Uri.parse("content://sms/" + box), v);
		Cursor c = cr.query(uri, new String[] { "thread_id" }, null, null, null);
		c.moveToFirst();
		long threadId = c.getLong(0);
		c.close();
		return threadId;
	}

	/** An MMS this device sent, with one text part, in the thread; returns its _id in the MMS store. */
	long mms(long threadId, String text, long date) {
		ContentValues v = new ContentValues();
		v.put("thread_id", threadId);
		// MMS rows keep their date in seconds, SMS rows in milliseconds.
		v.put("date", date / 1000);
		v.put("m_type", 128);
		Uri uri = cr.insert(Uri.parse("content://mms/sent"), v);
		ContentValues part = new ContentValues();
		part.put("ct", "text/plain");
		part.put("text", text);
		// The text part and the address row go under the new message's own uri, as .../part and
		// .../addr.
		cr.insert(Uri.withAppendedPath(uri, "part"), part);
		ContentValues from = new ContentValues();
		from.put("address", "insert-address-token");
		from.put("type", 137);
		cr.insert(Uri.withAppendedPath(uri, "addr"), from);
		// The _id is the last segment of the uri the insert returned.
		return Long.parseLong(uri.getLastPathSegment());
	}

	/**
	 * Returns how many rows of uri have this _id, 0 or 1, to tell whether a message survived a
	 * delete.
	 */
	int count(String uri, long id) {
		Cursor c = cr.query(Uri.parse(uri), null, "_id=?", new String[] { String.valueOf(id) }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static void idle() {
		// Runs everything posted to the main looper within the next three simulated seconds,
		// delayed tasks included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	ActivityController<MainActivity> open(Intent intent) {
		// setup() takes the activity through create, start, resume and visible before the EULA is
		// accepted.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		EulaGate.accept(controller.get());
		idle();
		return controller;
	}

	ActivityController<MainActivity> launch() {
		return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Launches the app and taps the thread's row in the conversation list. */
	ActivityController<MainActivity> openThread(long threadId) {
		ActivityController<MainActivity> controller = launch();
		// The conversation list lives in the sliding menu's menu view, not in the content pane.
		ListView list = (ListView) controller.get().getSlidingMenu().getMenu().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Each list item is the adapter's cursor moved to that row, so the thread _id is read
			// straight from it.
			Cursor row = (Cursor) list.getItemAtPosition(i);
			if (row.getLong(row.getColumnIndexOrThrow("_id")) == threadId) {
				// getChildAt(i) matches position i only while the first visible position is 0.
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				idle();
				return controller;
			}
		}
		// Fails the test when no row holds the thread.
		throw new AssertionError("thread " + threadId + " not in the list");
	}

	static ConversationFragment fragment(MainActivity activity) {
		return (ConversationFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(ConversationFragment.class.getName());
	}

	/** The text view of each bubble, in list order. */
	static List<TextView> bubbleTexts(MainActivity activity) {
		ListView list = fragment(activity).getListView();
		ListAdapter adapter = list.getAdapter();
		List<TextView> out = new ArrayList<TextView>();
		// Rows are built fresh by getView with no recycled view, so the result does not depend on
		// which rows are laid out; a null adapter gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView me = (TextView) row.findViewById(R.id.meText);
			// Sent bubbles hold meText and received ones themText.
			out.add(me != null ? me : (TextView) row.findViewById(R.id.themText));
		}
		return out;
	}

	/** Each bubble as "me: text" or "them: text", in list order. */
	static List<String> bubbles(MainActivity activity) {
		List<String> out = new ArrayList<String>();
		for (TextView t : bubbleTexts(activity))
			out.add((t.getId() == R.id.meText ? "me: " : "them: ") + t.getText());
		return out;
	}

	/** Long-presses bubble row i and picks the menu entry with this title. */
	static void messageMenu(MainActivity activity, int i, int title) {
		ListView list = fragment(activity).getListView();
		// Child views count from the first visible row, so i is shifted into a child index before
		// the long press.
		list.getChildAt(i - list.getFirstVisiblePosition()).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		String wanted = activity.getString(title);
		ListAdapter items = menu.getListView().getAdapter();
		// Clicks every entry whose text equals the wanted title.
		for (int k = 0; k < items.getCount(); k++)
			if (wanted.equals(String.valueOf(items.getItem(k))))
				shadowOf(menu).clickOnItem(k);
		idle();
	}

	static EditText smsField(MainActivity activity) {
		return (EditText) fragment(activity).mFragmentView.findViewById(R.id.send_sms).findViewById(R.id.msgEditText);
	}

	static View sendButton(MainActivity activity) {
		return fragment(activity).mFragmentView.findViewById(R.id.send_sms).findViewById(R.id.sendButton);
	}

	Cursor box(String box, long threadId) {
		return cr.query(Uri.parse("content://sms/" + box), new String[] { "body", "address", "type" },
				"thread_id=?", new String[] { String.valueOf(threadId) }, "date ASC");
	}

	/** Views whose animation started after the last frame would be drawn at its first step. */
	static void endAnimations(View v) {
		// Walks the whole view tree depth first.
		v.clearAnimation();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				endAnimations(((android.view.ViewGroup) v).getChildAt(i));
	}

	public static void png(android.app.Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		endAnimations(decor);
		// The bitmap takes the decor view's laid-out size; NATIVE graphics mode lets Robolectric
		// really draw into it.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// test-classes/com/android/tools/test_config.properties lies in the build directory
		File config = new File(ConversationJobsTest.class.getClassLoader()
				.getResource("com/android/tools/test_config.properties").toURI());
		// The resource sits at test-classes/com/android/tools, so five getParentFile calls climb
		// to the directory holding test-classes, and screens is made beside it.
		File dir = new File(config.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile(), "screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		// PNG is lossless, so the quality of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void openConversationShowsBubblesInDateOrder() throws Exception {
		long thread = sms("inbox", ALICE, "Are we still on for lunch?", now - 3000000);
		sms("sent", ALICE, "Yes, 12:30", now - 2000000);
		sms("inbox", ALICE, "Great :-)", now - 1000000);
		MainActivity activity = openThread(thread).get();

		List<String> shown = bubbles(activity);
		assertEquals(3, shown.size());
		assertEquals("them: Are we still on for lunch?", shown.get(0));
		assertEquals("me: Yes, 12:30", shown.get(1));
		// Checked by prefix because ":-)" becomes a smiley image, as
		// bubbleTextShowsAsTypedWithItsSmileys shows.
		assertTrue(shown.get(2).startsWith("them: Great"));
		// The title shows the contact name with the number in angle brackets.
		assertEquals("Alice Martin <" + ALICE + ">", String.valueOf(activity.getActionBar().getTitle()));
		png(activity, "conversation");
	}
	@Test
	public void sendSmsStoresItInTheSentBoxAndShowsTheBubble() throws Exception {
		long thread = sms("inbox", ALICE, "Lunch?", now - 60000);
		MainActivity activity = openThread(thread).get();
		// Send stays disabled while the field is empty.
		assertFalse(sendButton(activity).isEnabled());

		smsField(activity).setText("Hello :-)");
		assertTrue(sendButton(activity).isEnabled());
		// The cursor shown before the send; its being closed afterwards shows the list was given a
		// new one.
		Cursor shownBefore = ((android.widget.CursorAdapter) fragment(activity).getListAdapter()).getCursor();
		sendButton(activity).performClick();
		idle();
		assertTrue(shownBefore.isClosed());

		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(ALICE, sent.getDestinationAddress());
		assertEquals("Hello :-)", sent.getText());
		Cursor c = box("sent", thread);
		assertTrue(c.moveToFirst());
		assertEquals("Hello :-)", c.getString(0));
		assertEquals(ALICE, c.getString(1));
		c.close();
		List<TextView> shown = bubbleTexts(activity);
		assertEquals(2, shown.size());
		assertEquals(R.id.meText, shown.get(1).getId());
		// The one ImageSpan stands for the typed ":-)".
		assertEquals(1, ((Spanned) shown.get(1).getText()).getSpans(0, 10, ImageSpan.class).length);
		TextView status = (TextView) activity.findViewById(R.id.conversationStatusText);
		assertEquals(activity.getString(R.string.sending_message), status.getText().toString());
		assertEquals("", smsField(activity).getText().toString());
		png(activity, "sent");

		// With the signature preference on, the signature goes after a space.
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("pref_conversation_use_signature", true).putString("pref_conversation_signature", "-- Bob").commit();
		smsField(activity).setText("Bye");
		sendButton(activity).performClick();
		idle();
		assertEquals("Bye -- Bob", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void newMessageToATypedNumberCreatesTheThread() {
		MainActivity activity = launch().get();
		activity.getSlidingMenu().getMenu().findViewById(R.id.newMessage).performClick();
		idle();
		TextView to = (TextView) fragment(activity).mFragmentView.findViewById(R.id.contact);
		assertEquals(View.VISIBLE, to.getVisibility());
		to.setText("+15551239999");
		smsField(activity).setText("Hi there");
		sendButton(activity).performClick();
		idle();

		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Compared with PhoneNumberUtils since the number may be sent in another format than
		// typed.
		assertTrue(android.telephony.PhoneNumberUtils.compare("+15551239999", sent.getDestinationAddress()));
		// The active thread id is a string; after the first send it names the thread the provider
		// created.
		long thread = Long.parseLong(ConversationFragment.getActiveThreadId());
		assertTrue(thread > 0);
		Cursor c = box("sent", thread);
		assertTrue(c.moveToFirst());
		assertEquals("Hi there", c.getString(0));
		c.close();
		// The new thread shows just the sent message.
		assertEquals(1, bubbles(activity).size());
	}

	@Test
	public void notDefaultAsksToBecomeDefaultAndSendsOnReturn() {
		// Another package is the default SMS app, so the app must ask before it may send.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
		long thread = sms("inbox", ALICE, "Lunch?", now - 60000);
		ActivityController<MainActivity> controller = openThread(thread);
		MainActivity activity = controller.get();
		assertEquals(View.VISIBLE, fragment(activity).mFragmentView.findViewById(R.id.layout_makedefault).getVisibility());

		smsField(activity).setText("On my way");
		sendButton(activity).performClick();
		idle();
		// Nothing is sent while the app is not the default.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.make_default_text_app), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button starts the system change-default request for a result.
		Intent change = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());

		// Pause, switch the default package, deliver the result, then resume: the order of a round
		// trip through the system dialog.
		controller.pause();
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
		// Android keeps one registration per receiver; Robolectric one per registerReceiver call
		// (onCreateView and onResume), and would call the self-unregistering receiver twice.
		ConversationFragment f = fragment(activity);
		activity.unregisterReceiver(f.mMakeDefaultReceiver);
		activity.registerReceiver(f.mMakeDefaultReceiver, new android.content.IntentFilter("MAKE_DEFAULT"));
		// An OK result with this app now the default makes the fragment send the held message.
		shadowOf(activity).receiveResult(change, android.app.Activity.RESULT_OK, null);
		idle();
		controller.resume();
		idle();
		assertEquals("On my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// The make-default banner hides once the app is the default.
		assertEquals(View.GONE, f.mFragmentView.findViewById(R.id.layout_makedefault).getVisibility());
	}

	@Test
	public void draftIsSavedOnLeavingAndShownAgain() {
		long thread = sms("inbox", ALICE, "Lunch?", now - 60000);
		ActivityController<MainActivity> first = openThread(thread);
		smsField(first.get()).setText("See you at");
		// Pausing and stopping leave the conversation, which stores the field's text as a draft.
		first.pause().stop();
		Cursor c = cr.query(Uri.parse("content://sms/draft"), new String[] { "body", "type" }, "thread_id=?",
				new String[] { String.valueOf(thread) }, null);
		assertTrue(c.moveToFirst());
		assertEquals("See you at", c.getString(0));
		// Type 3 is the SMS provider's draft type.
		assertEquals(3, c.getInt(1));
		c.close();
		first.destroy();

		ActivityController<MainActivity> again = openThread(thread);
		assertEquals("See you at", smsField(again.get()).getText().toString());
		// The draft comes back into the field, not as a bubble, so only the received message
		// shows.
		assertEquals(1, bubbles(again.get()).size());
		// Emptying the field and pausing again removes the stored draft.
		smsField(again.get()).setText("");
		again.pause();
		c = box("draft", thread);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void messageMenuCopiesForwardsAndDeletes() {
		long thread = sms("inbox", ALICE, "Meet at 5", now - 60000);
		sms("sent", ALICE, "OK", now - 30000);
		MainActivity activity = openThread(thread).get();

		messageMenu(activity, 0, R.string.copy_message);
		// The copy entry puts the body on the clipboard, read here through the older text
		// ClipboardManager.
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Meet at 5", clipboard.getText().toString());

		// Row 1 is the sent "OK"; the delete waits for the confirm dialog.
		messageMenu(activity, 1, R.string.delete_message);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, box("sent", thread).getCount());
		assertEquals(1, bubbles(activity).size());

		messageMenu(activity, 0, R.string.forward);
		// Forward switches to a new message: the recipient field shows and the body is filled in.
		assertEquals(View.VISIBLE, fragment(activity).mFragmentView.findViewById(R.id.contact).getVisibility());
		assertEquals("Meet at 5", smsField(activity).getText().toString());
	}

	@Test
	public void smsAndMmsWithTheSameIdShowAndForwardTheirOwnText() {
		long thread = sms("inbox", ALICE, "One", now - 60000);
		sms("sent", ALICE, "Two", now - 50000);
		mms(thread, "Caption", now - 40000);
		mms(thread, "Second caption", now - 30000);
		// The thread mixes two SMS and two MMS, shown in date order, each MMS by its text part.
		MainActivity activity = openThread(thread).get();
		List<String> shown = bubbles(activity);
		assertEquals("[them: One, me: Two, me: Caption, me: Second caption]", shown.toString());

		// Forwarding the third bubble must take that MMS's text, not that of an SMS row with the
		// same _id.
		messageMenu(activity, 2, R.string.forward);
		assertEquals("Caption", smsField(activity).getText().toString());
	}

	@Test
	public void deleteRemovesOnlyTheChosenMessage() {
		long thread = sms("inbox", ALICE, "One", now - 60000);
		// A second thread with an MMS, to check that a delete in the first thread leaves both
		// stores elsewhere alone.
		long other = sms("inbox", "+15551230002", "Elsewhere", now - 50000);
		long mmsId = mms(other, "Picture", now - 40000);
		MainActivity activity = openThread(thread).get();

		messageMenu(activity, 0, R.string.delete_message);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, box("inbox", thread).getCount());
		// The other thread's MMS is still in the MMS store.
		assertEquals(1, count("content://mms", mmsId));
	}

	@Test
	public void selectionOverlayDeletesOnlyTheTickedMessages() {
		long thread = sms("inbox", ALICE, "One", now - 60000);
		sms("inbox", ALICE, "Two", now - 50000);
		sms("sent", ALICE, "Three", now - 40000);
		long other = sms("inbox", "+15551230002", "Elsewhere", now - 30000);
		long otherMms = mms(other, "Picture", now - 20000);
		long ownMms = mms(thread, "Caption", now - 10000);
		MainActivity activity = openThread(thread).get();
		View footer = fragment(activity).mFragmentView.findViewById(R.id.footer);
		View header = fragment(activity).mFragmentView.findViewById(R.id.header);
		ListView list = fragment(activity).getListView();

		// The menu item toggles the overlay: the second press takes the bar and the select-all
		// header down again, and the next one puts up one of each, with a tick box on every row.
		shadowOf(activity).clickMenuItem(R.id.delete_multiple_messages);
		// The first press puts the overlay's action view into the footer.
		assertEquals(footer, SelectionOverlay.mActionView.getParent());
		shadowOf(activity).clickMenuItem(R.id.delete_multiple_messages);
		assertNull(SelectionOverlay.mActionView.getParent());
		assertNull(header.findViewById(R.id.list_action_select_all_check));
		shadowOf(activity).clickMenuItem(R.id.delete_multiple_messages);
		idle();
		// Counts header children that hold a select-all box, so a second stacked header would show
		// as 2.
		int selectAllViews = 0;
		for (int i = 0; i < ((android.view.ViewGroup) header).getChildCount(); i++)
			if (((android.view.ViewGroup) header).getChildAt(i).findViewById(R.id.list_action_select_all_check) != null)
				selectAllViews++;
		assertEquals(1, selectAllViews);
		// Rows 0 and 1 are the two received messages; the sent one and the thread's MMS stay
		// unticked.
		android.widget.CheckBox tick0 = list.getChildAt(0).findViewById(R.id.select_message_check);
		android.widget.CheckBox tick1 = list.getChildAt(1).findViewById(R.id.select_message_check);
		assertEquals(View.VISIBLE, tick0.getVisibility());
		tick0.setChecked(true);
		tick1.setChecked(true);
		// Button one deletes the ticked rows once the dialog's positive button confirms.
		SelectionOverlay.mActionView.findViewById(R.id.list_action_button_one).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, box("inbox", thread).getCount());
		assertEquals(1, box("sent", thread).getCount());
		assertEquals(1, count("content://mms", otherMms));
		assertEquals(1, count("content://mms", ownMms));
		// "Three" and the thread's own MMS are left.
		assertEquals(2, bubbles(activity).size());
	}

	@Test
	public void smileyFromTheMenuGoesIntoTheText() {
		long thread = sms("inbox", ALICE, "Lunch?", now - 60000);
		MainActivity activity = openThread(thread).get();
		smsField(activity).setText("Sure ");
		shadowOf(activity).clickMenuItem(R.id.add_emoticon);
		// The fifth entry of the smiley dialog appends ";-)" to the typed text.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		assertEquals("Sure ;-)", smsField(activity).getText().toString());
	}

	@Test
	public void angelFromTheMenuShowsAsTheAngelInItsBubble() {
		long thread = sms("inbox", ALICE, "Lunch?", now - 60000);
		MainActivity activity = openThread(thread).get();
		shadowOf(activity).clickMenuItem(R.id.add_emoticon);
		// The angel is the whole message that is sent.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(14);
		sendButton(activity).performClick();
		idle();
		// Bubble 1 is the message just sent, after the received one.
		Spanned bubble = (Spanned) bubbleTexts(activity).get(1).getText();
		ImageSpan[] smileys = bubble.getSpans(0, bubble.length(), ImageSpan.class);
		assertEquals(1, smileys.length);
		// The span's source names the drawable used for the angel.
		assertEquals("emo_im_angel", smileys[0].getSource());
	}

	@Test
	public void bubbleTextShowsAsTypedWithItsSmileys() throws Exception {
		long thread = sms("inbox", ALICE, "I <3 you :-)", now - 60000);
		sms("sent", ALICE, "a<b & c>d", now - 30000);
		MainActivity activity = openThread(thread).get();
		List<TextView> shown = bubbleTexts(activity);
		// ":-)" becomes the object replacement character carrying the ImageSpan, while "<3" stays
		// as typed.
		assertEquals("I <3 you \uFFFC", shown.get(0).getText().toString());
		assertEquals(1, ((Spanned) shown.get(0).getText()).getSpans(0, 10, ImageSpan.class).length);
		// Characters such as < & > show literally, not read as markup.
		assertEquals("a<b & c>d", shown.get(1).getText().toString());
		png(activity, "bubble_as_typed");
	}

	@Test
	public void newBubbleDoesNotSlideInWithConversationAnimationsOff() {
		// Turns the conversation slide-in animation off before the thread opens.
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("pref_conversation_translate_animations", false).commit();
		long thread = sms("inbox", ALICE, "Lunch?", now - 60000);
		MainActivity activity = openThread(thread).get();
		smsField(activity).setText("Yes");
		sendButton(activity).performClick();
		idle();
		ListView list = fragment(activity).getListView();
		assertEquals(2, list.getChildCount());
		// The new bubble, the second child, carries no animation.
		assertTrue(shadowOf(list.getChildAt(1)).getAnimations().isEmpty());
	}

	@Test
	public void callContactFromTheMenu() {
		long thread = sms("inbox", ALICE, "Call me", now - 60000);
		MainActivity activity = openThread(thread).get();
		shadowOf(activity).clickMenuItem(R.id.call_contact);
		// The call entry starts ACTION_CALL straight to the thread's number.
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + ALICE, call.getDataString());
	}

	@Test
	public void ticksLeftByCancelAreNotDeletedWithALaterSelection() {
		long thread = sms("inbox", ALICE, "Keep me", now - 60000);
		long other = sms("inbox", "+15551230002", "Delete me", now - 50000);
		sms("inbox", "+15551230002", "Keep me too", now - 40000);
		MainActivity activity = openThread(thread).get();
		// Ticks every row of Alice's thread, then leaves the overlay with button two, so those
		// ticks are left behind.
		shadowOf(activity).clickMenuItem(R.id.delete_multiple_messages);
		((android.widget.CheckBox) activity.findViewById(R.id.list_action_select_all_check)).setChecked(true);
		SelectionOverlay.mActionView.findViewById(R.id.list_action_button_two).performClick();
		// openThread launches a new activity, so the variable now holds that one.
		activity = openThread(other).get();
		shadowOf(activity).clickMenuItem(R.id.delete_multiple_messages);
		idle();
		((android.widget.CheckBox) fragment(activity).getListView().getChildAt(0).findViewById(R.id.select_message_check)).setChecked(true);
		SelectionOverlay.mActionView.findViewById(R.id.list_action_button_one).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Alice's message survives, so the earlier ticks did not carry into this delete.
		assertEquals(1, box("inbox", thread).getCount());
		assertEquals("[them: Keep me too]", bubbles(activity).toString());
	}
}
