/*
 * Runs the older FastestSmsLib screens and services under Robolectric with native graphics: the
 * thread list, a conversation, the SMS and MMS receiving service, the unlock screen, the cursor
 * adapters and the jog buttons. setUp registers the host providers, adds the contact Alice Martin
 * and inserts three SMS that make two threads, Alice's two messages and one from another number.
 * The screens load and send on worker threads, so the tests drive them through waitFor, which
 * idles the main looper until a condition holds. deliver runs each TransactionService the app
 * starts until the local MmscServer holds a message. layOut draws a screen at 480×800 into a PNG,
 * and threads and bubbles turn rows into strings for comparison.
 */
package com.GarviVex.FastestSmsLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.SelectionOverlay;
import com.GarviVex.FastestSms.UserInterface.MainActivity;
import com.GarviVex.FastestSms.host.HostProviders;
import com.GarviVex.FastestSms.host.MmscServer;
import com.GarviVex.FastestSms.sbTelephony.Contact;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;
import com.GarviVex.FastestSms.sbTelephony.TransactionService;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The older version's screens and services, each started with an Intent naming its class. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderVersionTest {

	/**
	 * The same number goes into the contact's data1 and into the SMS address, so the screens can
	 * show Alice's name for her thread.
	 */
	static final String ALICE = "+15551230001";
	Context context;
	ContentResolver cr;
	long aliceThread;

	@Before
	public void setUp() {
		HostProviders.register();
		context = RuntimeEnvironment.getApplication();
		cr = context.getContentResolver();
		Contact.invalidateCache();
		ContentValues contact = new ContentValues();
		contact.put("display_name", "Alice Martin");
		contact.put("data1", ALICE);
		cr.insert(ContactsContract.Data.CONTENT_URI, contact);
		long now = System.currentTimeMillis();
		// "Lunch?" is dated 2 h ago, "Yes, 12:30" about 83 min ago and "Parcel today" 1 h ago. The
		// other number's thread is therefore newer, and Alice's sits second in a newest-first
		// list, as the list tests expect.
		aliceThread = sms("inbox", ALICE, "Lunch?", now - 7200000L);
		sms("sent", ALICE, "Yes, 12:30", now - 5000000L);
		sms("inbox", "+15551230002", "Parcel today", now - 3600000L);
	}

	/**
	 * Inserts one read SMS and reads back the thread_id the provider gave the new row, so a thread
	 * for the address is made or reused.
	 */
	long sms(String box, String address, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("read", 1);
		Cursor c = cr.query(cr.insert(Uri.parse("content://sms/" + box), v), new String[] { "thread_id" }, null, null, null);
		c.moveToFirst();
		long thread = c.getLong(0);
		c.close();
		return thread;
	}

	/** Idles the main thread until the condition holds (the older screens load and send on worker threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 100 rounds. Each sleeps 30 ms of real time for the worker threads and runs 1 s
		// of queued main-thread work. The final assert fails the test if the condition never held.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertTrue("timed out", condition.call());
	}

	static void endAnimations(View v) {
		// Clears animations on the view and, recursively, on every descendant.
		v.clearAnimation();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			endAnimations(((ViewGroup) v).getChildAt(i));
	}

	static void layOut(Activity activity, String png) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Exact 480 by 800 specs make every run lay out and draw at the same size.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		// the rows bound by the layout slide in; the picture shows where they end
		endAnimations(decor);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// test-classes/com/android/tools/test_config.properties lies in the build directory
		File dir = new File(OlderVersionTest.class.getClassLoader().getResource("com/android/tools/test_config.properties").toURI());
		// Five steps up from the properties file lead through tools, android, com and test-classes
		// to its parent, so "screens" sits beside test-classes.
		dir = new File(dir.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile(), "screens");
		dir.mkdirs();
		OutputStream out = new FileOutputStream(new File(dir, png + ".png"));
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** The thread rows on screen as "from | snippet | date". */
	static List<String> threads(Activity activity, ListView list, String png) throws Exception {
		layOut(activity, png);
		List<String> rows = new ArrayList<String>();
		// Only laid-out children are read. A child without the from view, such as a footer, adds
		// no row.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView from = (TextView) list.getChildAt(i).findViewById(R.id.conversation_item_from);
			if (from != null)
				rows.add(from.getText() + " | " + ((TextView) list.getChildAt(i).findViewById(R.id.conversation_item_snippet)).getText()
						+ " | " + ((TextView) list.getChildAt(i).findViewById(R.id.conversation_item_date)).getText());
		}
		return rows;
	}

	/** The message bubbles as "me: text" or "them: text". */
	static List<String> bubbles(ConversationActivity conversation) {
		ListView list = conversation.getListView();
		List<String> out = new ArrayList<String>();
		// Every adapter position is bound into a fresh view, not just the rows on screen. A
		// visible me_bubble marks a sent message.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			boolean me = row.findViewById(R.id.me_bubble).getVisibility() == View.VISIBLE;
			out.add(me ? "me: " + ((TextView) row.findViewById(R.id.meText)).getText()
					: "them: " + ((TextView) row.findViewById(R.id.themText)).getText());
		}
		return out;
	}

	/** The host runs TransactionService when the app starts it, until the MMSC holds the message. */
	static void deliver(MmscServer mmsc) throws Exception {
		// Each poll drains every started service and runs the TransactionService ones. waitFor
		// fails the test if the MMSC never holds exactly one location.
		waitFor(() -> {
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
				if (started.getComponent().getClassName().equals(TransactionService.class.getName()))
					Robolectric.buildService(TransactionService.class, started).create().startCommand(0, 1);
			return mmsc.locations().size() == 1;
		});
	}

	ConversationActivity openThread(long threadId) throws Exception {
		// The thread id goes in as a String extra named thread_id.
		return open(new Intent(context, ConversationActivity.class).putExtra("thread_id", String.valueOf(threadId)));
	}

	ConversationActivity open(Intent intent) throws Exception {
		// setup takes the activity through create, start and resume. The adapter appears only
		// after the worker-thread load, hence the wait.
		final ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
		waitFor(() -> conversation.getListView().getAdapter() != null);
		return conversation;
	}

	/** Starts the older list and accepts the EULA it puts up. */
	ConversationsMainActivity startList() throws Exception {
		final ConversationsMainActivity old = Robolectric.buildActivity(ConversationsMainActivity.class,
				new Intent(context, ConversationsMainActivity.class)).setup().get();
		// The EULA is the latest dialog. Its title is checked before its positive button accepts
		// it.
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.EulaDialogTitle), shadowOf(eula).getTitle().toString());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Three items for two threads: the adapter count runs one above the thread count, as the
		// count of 2 after a delete and 4 after a new number also show.
		waitFor(() -> old.getListView().getAdapter().getCount() == 3);
		return old;
	}

	@Test
	public void listShowsTheProgramsThreadsWithTheirCountAndOpensOne() throws Exception {
		ConversationsMainActivity old = startList();
		ListView list = old.getListView();
		List<String> shown = threads(old, list, "older_list");
		// The footer counts threads, here 2.
		assertEquals("2 " + context.getString(R.string.conversations),
				((TextView) old.findViewById(R.id.conversation_list_footer_text)).getText().toString());

		// The newer MainActivity, started from the package's launch intent, must show the same
		// rows in its sliding menu after 2 s of main-thread work.
		MainActivity program = Robolectric.buildActivity(MainActivity.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(threads(program, (ListView) program.getSlidingMenu().getMenu().findViewById(android.R.id.list), "program_list"), shown);
		assertEquals(2, shown.size());
		assertTrue(shown.get(1), shown.get(1).startsWith("Alice Martin | Yes, 12:30 | "));

		// Position 1 is Alice's thread, the older of the two.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		waitFor(() -> shadowOf(old).peekNextStartedActivity() != null);
		Intent open = shadowOf(old).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(String.valueOf(aliceThread), open.getStringExtra("thread_id"));
		// Opening the intent the list sent shows Alice's messages oldest first.
		assertEquals("[them: Lunch?, me: Yes, 12:30]", bubbles(open(open)).toString());
	}

	@Test
	public void selectSeveralDeletesTheCheckedThreads() throws Exception {
		// Makes the app the default SMS package before the screen deletes threads.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
		// a new process: no selection left over from the screens other tests ran
		SelectionOverlay.mShowSelection = SelectionOverlay.mSelectAll = false;
		SelectionOverlay.mListItemsToDelete.clear();
		final ConversationsMainActivity old = startList();
		// The menu item turns on the selection checkboxes. Row 1 is Alice's thread, button one
		// deletes, and the dialog's positive button confirms.
		shadowOf(old).clickMenuItem(R.id.delete_multiple_conversations);
		layOut(old, "older_select");
		((CheckBox) old.getListView().getChildAt(1).findViewById(R.id.conversation_item_check)).setChecked(true);
		old.findViewById(R.id.list_action_button_one).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> old.getListView().getAdapter().getCount() == 2);
		assertEquals("1 " + context.getString(R.string.conversations),
				((TextView) old.findViewById(R.id.conversation_list_footer_text)).getText().toString());
		// Every SMS of Alice's thread is gone from the provider, not just from the list.
		Cursor c = cr.query(Uri.parse("content://sms"), null, "thread_id=?", new String[] { String.valueOf(aliceThread) }, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void conversationShowsItsMessagesAndSendsThroughSmsManager() throws Exception {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
		final ConversationActivity conversation = openThread(aliceThread);
		assertEquals("Alice Martin <" + ALICE + ">", conversation.getTitle().toString());

		// The SMS compose area holds its own edit text and send button; the MMS compose area is a
		// separate view.
		View sms = conversation.findViewById(R.id.send_sms);
		((TextView) sms.findViewById(R.id.msgEditText)).setText("Old screen");
		sms.findViewById(R.id.sendButton).performClick();
		// The shadow SmsManager keeps the parameters of the last text sent.
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(ALICE, sent.getDestinationAddress());
		assertEquals("Old screen", sent.getText());
		// The screen also writes the message to the sent box, and date DESC puts it first.
		Cursor c = cr.query(Uri.parse("content://sms/sent"), new String[] { "body" }, "thread_id=?",
				new String[] { String.valueOf(aliceThread) }, "date DESC");
		assertTrue(c.moveToFirst());
		assertEquals("Old screen", c.getString(0));
		c.close();
		// The third bubble appears only after the screen reloads on a worker thread.
		waitFor(() -> bubbles(conversation).size() == 3);
		assertEquals("[them: Lunch?, me: Yes, 12:30, me: Old screen]", bubbles(conversation).toString());
		layOut(conversation, "older_conversation");
	}

	@Test
	public void serviceStoresAReceivedSmsInItsThread() throws Exception {
		// The service gets the address and body as extras and stores the message on its own
		// thread. The query therefore polls until one matching row sits in Alice's thread.
		Intent received = new Intent(context, ProcessMessagesService.class).setAction(ProcessMessagesService.RECEIVER_ACTION_SMS)
				.putExtra("address", ALICE).putExtra("message", "Running late");
		Robolectric.buildService(ProcessMessagesService.class, received).create().startCommand(0, 1);
		final Uri inbox = Uri.parse("content://sms/inbox");
		waitFor(() -> {
			Cursor c = cr.query(inbox, null, "body=? AND thread_id=?", new String[] { "Running late", String.valueOf(aliceThread) }, null);
			boolean stored = c.getCount() == 1;
			c.close();
			return stored;
		});
	}

	@Test
	public void unlockScreenShowsTheMessageAndJogUnlockOpensTheThread() throws Exception {
		Intent intent = new Intent(context, UnlockActivity.class).putExtra("address", ALICE).putExtra("message", "Running late");
		UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class, intent).setup().get();
		// The name shown is the contact name followed by the says string.
		assertEquals("Alice Martin " + context.getString(R.string.says),
				((TextView) unlock.findViewById(R.id.quickMessageSentName)).getText().toString());
		assertEquals("Running late", ((TextView) unlock.findViewById(R.id.quickMessageText)).getText().toString());

		// Calls the swipe handler directly. The next activity carries the thread id under
		// "threadId", not "thread_id", and the unlock screen finishes.
		unlock.mJogControl.onJogSwipeUnlock();
		Intent open = shadowOf(unlock).getNextStartedActivity();
		assertEquals("START_FROM_UNLOCK", open.getAction());
		assertEquals(String.valueOf(aliceThread), open.getStringExtra("threadId"));
		assertTrue(unlock.isFinishing());
	}

	/** A picture in the media store. */
	Uri picture() throws Exception {
		// Inserts an image row into the media store, then writes a 40×30 red PNG through its Uri.
		ContentValues media = new ContentValues();
		media.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri picture = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		OutputStream out = cr.openOutputStream(picture);
		out.write(png.toByteArray());
		out.close();
		return picture;
	}

	/**
	 * Sends the text with a picture from Alice's thread to the MMSC stand-in, then hands the
	 * service Alice's notification of it (auto-download stays off).
	 */
	void sendAndNotify(MmscServer mmsc, String text) throws Exception {
		// apn_mmsc points the MMS sender at the local server.
		PersistentSharedPreferences.getInstance(context).putString("apn_mmsc", mmsc.url());
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
		Uri picture = picture();
		ConversationActivity conversation = openThread(aliceThread);
		conversation.findViewById(R.id.insertMms).performClick();
		// Item 0 of the attach dialog starts ACTION_PICK. Returning the picture's Uri with
		// RESULT_OK makes the MMS compose view show.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent pick = shadowOf(conversation).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(conversation).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		View mms = conversation.findViewById(R.id.send_mms);
		assertEquals(View.VISIBLE, mms.getVisibility());
		((TextView) mms.findViewById(R.id.msgEditText)).setText(text);
		mms.findViewById(R.id.sendButton).performClick();
		// deliver runs the TransactionService until the server holds the sent message.
		deliver(mmsc);
		// ISO-8859-1 maps each byte to one char, so the ASCII text can be found inside the encoded
		// message.
		assertTrue(new String(mmsc.kept(mmsc.locations().get(0)), "ISO-8859-1").contains(text));
		Thread.sleep(1000); // MMS dates are in seconds, and the screen keys its messages by date

		// The notification names the stored message's location with Alice as sender, and goes to
		// the service as the data extra.
		Intent received = new Intent(context, ProcessMessagesService.class).setAction(ProcessMessagesService.RECEIVER_ACTION_MMS)
				.putExtra("data", mmsc.notification(mmsc.locations().get(0), ALICE));
		Robolectric.buildService(ProcessMessagesService.class, received).create().startCommand(0, 1);
	}

	@Test
	public void attachedPictureGoesOutAsMmsAndTheServiceStoresTheIncomingOne() throws Exception {
		MmscServer mmsc = new MmscServer();
		sendAndNotify(mmsc, "Old picture");
		// The incoming notification lands in Alice's thread, found from its From address.
		Cursor c = cr.query(Uri.parse("content://mms/inbox"), new String[] { "thread_id" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(aliceThread, c.getLong(0));
		c.close();
		mmsc.stop();
	}

	@Test
	public void downloadTappedWithAutoDownloadOffFetchesTheMessageAndShowsIt() throws Exception {
		MmscServer mmsc = new MmscServer();
		sendAndNotify(mmsc, "On the lake");
		final ConversationActivity conversation = openThread(aliceThread);
		// Four bubbles: the two SMS, the sent MMS and the received notification at position 3.
		waitFor(() -> bubbles(conversation).size() == 4);
		ListView list = conversation.getListView();
		list.getAdapter().getView(3, null, list).findViewById(R.id.themDownload).performClick();
		// The first poll already runs the service. Since the server still holds its one message,
		// the wait ends there.
		deliver(mmsc); // runs the TransactionService the button starts
		// the screen reloads the thread once the service reports the transaction
		waitFor(() -> list.getAdapter().getView(3, null, list).findViewById(R.id.themQuickContactMmsImage).getVisibility() == View.VISIBLE);
		Cursor c = cr.query(Uri.parse("content://mms/inbox"), new String[] { "ct_l" }, "thread_id=?",
				new String[] { String.valueOf(aliceThread) }, null);
		assertTrue(c.moveToFirst());
		// After the download, the stored MMS has no content location left.
		assertTrue(c.isNull(0));
		c.close();
		View them = list.getAdapter().getView(3, null, list).findViewById(R.id.them_bubble_mms);
		assertEquals("On the lake", ((TextView) them.findViewById(R.id.themText)).getText().toString());
		// The button is INVISIBLE, not GONE, so it keeps its space.
		assertEquals(View.INVISIBLE, them.findViewById(R.id.themDownload).getVisibility());
		layOut(conversation, "older_mms_downloaded");
		mmsc.stop();
	}

	@Test
	public void uncheckingSelectAllDeletesOnlyTheMessageCheckedAfterwards() throws Exception {
		// The selection flags are static, so they are reset before the screen opens.
		SelectionOverlay.mShowSelection = SelectionOverlay.mSelectAll = false;
		SelectionOverlay.mListItemsToDelete.clear();
		ConversationActivity conversation = openThread(aliceThread);
		shadowOf(conversation).clickMenuItem(R.id.delete_multiple_messages);
		CheckBox all = (CheckBox) conversation.findViewById(R.id.list_action_select_all_check);
		// Checking and then unchecking select-all must leave nothing marked. Only row 0, "Lunch?",
		// is then deleted, and "Yes, 12:30" is left.
		all.setChecked(true);
		all.setChecked(false);
		layOut(conversation, "older_message_select");
		((CheckBox) conversation.getListView().getChildAt(0).findViewById(R.id.select_message_check)).setChecked(true);
		conversation.findViewById(R.id.list_action_button_one).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued delete on the main thread before the provider is read.
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = cr.query(Uri.parse("content://sms"), new String[] { "body" }, "thread_id=?", new String[] { String.valueOf(aliceThread) }, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals("Yes, 12:30", c.getString(0));
		c.close();
	}

	@Test
	public void pauseAndResumeLeaveOneObserverAndReceiver() throws Exception {
		ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class,
				new Intent(context, ConversationActivity.class).putExtra("thread_id", String.valueOf(aliceThread))).setup();
		// One pause and resume must leave exactly one SMS observer and one transaction-completed
		// receiver, so nothing is registered twice.
		controller.pause().resume();
		ConversationActivity conversation = controller.get();
		assertEquals(1, Collections.frequency(shadowOf(cr).getContentObservers(Uri.parse("content://sms")), conversation.mSmsObserver));
		assertEquals(1, Collections.frequency(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
				new Intent("android.intent.action.TRANSACTION_COMPLETED_ACTION")), conversation.mUpdateViewReceiver));
	}

	@Test
	public void aMediaStoreChangeReloadsTheOpenConversation() throws Exception {
		ContentValues seen = new ContentValues();
		seen.put("seen", 1);
		cr.update(Uri.parse("content://sms"), seen, null, null); // so opening the thread changes no SMS row
		final ConversationActivity conversation = openThread(aliceThread);
		ContentValues mms = new ContentValues();
		mms.put("thread_id", aliceThread);
		cr.insert(Uri.parse("content://mms/sent"), mms); // no observer of the screen hears the MMS store
		// The image insert is a media-store change. The reload it sets off picks up the MMS, which
		// gives three items.
		picture();
		waitFor(() -> conversation.getListView().getAdapter().getCount() == 3);
	}

	/** An MMS in the screen's maps, keyed by _id as the older cursor adapter looks it up. */
	long mmsInMaps(ConversationActivity conversation, long id, String contentLocation) {
		// Builds an MMS entry by hand and puts it in both maps under the same _id. The expiry is a
		// far-off seconds value, and there are no media parts.
		ConversationMessages.ConversationMessage m = conversation.mMessages.new ConversationMessage();
		m.messageType = "mms";
		m.type = 1;
		m.httpAddressForDownload_mms = contentLocation;
		m.downloadExpiry_mms = "2000000000";
		m.mediaParts = new ArrayList<ConversationMessages.ConversationMediaPart>();
		conversation.mMessages.mConversationListItems.put(id, m);
		conversation.mMessages.mConversationListIds.put(id, m);
		return id;
	}

	long mmsRow() {
		ContentValues v = new ContentValues();
		v.put("thread_id", aliceThread);
		// The row's _id is read from the Uri the insert returns.
		return ContentUris.parseId(cr.insert(Uri.parse("content://mms/inbox"), v));
	}

	/** The new-message screen: no thread load runs that would clear the maps. */
	ConversationActivity compose() {
		// The START_NEW_CONVERSATION action opens the compose mode.
		return Robolectric.buildActivity(ConversationActivity.class,
				new Intent(context, ConversationActivity.class).setAction("START_NEW_CONVERSATION")).setup().get();
	}

	@Test
	public void cursorAdapterLeavesAnMmsRowWhoseRecordIsGone() throws Exception {
		ConversationActivity conversation = compose();
		long gone = mmsRow();
		// The MMS record is deleted while the maps still hold its entry. The test passes if
		// binding the row throws nothing.
		cr.delete(Uri.parse("content://mms/" + gone), null, null);
		MatrixCursor rows = new MatrixCursor(new String[] { "_id" });
		rows.addRow(new Object[] { mmsInMaps(conversation, gone, "") });
		new SmsListCursorAdapter(conversation, rows).getView(0, null, conversation.getListView());
	}

	@Test
	public void cursorAdapterOffersTheDownloadAgainOnARecycledRow() throws Exception {
		ConversationActivity conversation = compose();
		MatrixCursor rows = new MatrixCursor(new String[] { "_id" });
		// Row 0 has a content location; row 1 has none.
		rows.addRow(new Object[] { mmsInMaps(conversation, mmsRow(), "http://127.0.0.1/mms/1") });
		rows.addRow(new Object[] { mmsInMaps(conversation, mmsRow(), null) });
		SmsListCursorAdapter adapter = new SmsListCursorAdapter(conversation, rows);
		View row = adapter.getView(0, null, conversation.getListView());
		row.findViewById(R.id.themDownload).performClick();
		// The same view is bound to row 1 and then back to row 0, so the state the click left must
		// be reset: the download button shows and is enabled again.
		adapter.getView(1, row, conversation.getListView());
		adapter.getView(0, row, conversation.getListView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.themDownload).getVisibility());
		assertTrue(row.findViewById(R.id.themDownload).isEnabled());
	}

	@Test
	public void newMessageSendsARecordedVideoAsAVideoPartAndPutsTheHeaderBack() throws Exception {
		MmscServer mmsc = new MmscServer();
		PersistentSharedPreferences.getInstance(context).putString("apn_mmsc", mmsc.url());
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
		picture(); // the newest picture, which must not take the recording's place
		ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class,
				new Intent(context, ConversationActivity.class).setAction("START_NEW_CONVERSATION")).setup().get();
		((TextView) conversation.findViewById(R.id.contact)).setText(ALICE);
		conversation.findViewById(R.id.insertMms).performClick();
		// Item 3 starts video capture. The test writes the recording into the EXTRA_OUTPUT Uri the
		// screen chose and returns an empty result intent, so the screen must read the file it
		// named.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		Intent record = shadowOf(conversation).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
		OutputStream out = cr.openOutputStream(record.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		out.write("the recorded video".getBytes());
		out.close();
		shadowOf(conversation).receiveResult(record, Activity.RESULT_OK, new Intent());
		View mms = conversation.findViewById(R.id.send_mms);
		((TextView) mms.findViewById(R.id.msgEditText)).setText("rec");
		mms.findViewById(R.id.sendButton).performClick();
		deliver(mmsc);
		String wire = new String(mmsc.kept(mmsc.locations().get(0)), "ISO-8859-1");
		// The sent message holds the video/mp4 type, the recorded bytes and the text.
		assertTrue(wire.contains("video/mp4") && wire.contains("the recorded video") && wire.contains("rec"));
		// After sending, the header is shown again.
		assertEquals(View.VISIBLE, conversation.findViewById(R.id.header_textview).getVisibility());
		layOut(conversation, "older_video_sent");
		mmsc.stop();
	}

	@Test
	public void tapOpensTheThreadWithItsContactAndTheListKeepsItsRows() throws Exception {
		final ConversationsMainActivity old = startList();
		ListView list = old.getListView();
		List<String> shown = threads(old, list, "older_list_before_tap");
		// Tapping Alice's row sends her display name and address with the intent.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		waitFor(() -> shadowOf(old).peekNextStartedActivity() != null);
		Intent open = shadowOf(old).getNextStartedActivity();
		assertEquals("Alice Martin", open.getStringExtra("displayname"));
		assertEquals(ALICE, open.getStringExtra("address"));
		list.invalidateViews(); // the rows are bound again from the adapter's cursor
		assertEquals(shown, threads(old, list, "older_list_after_tap"));
	}

	@Test
	public void listFollowsAChangeAfterAPauseWithoutHoldingTheMainThread() throws Exception {
		final ConversationsMainActivity old = startList();
		old.onPause(); // another screen comes on top without stopping the list
		old.onResume();
		assertEquals(1, shadowOf(cr).getContentObservers(Uri.parse("content://sms/")).size());
		long start = System.nanoTime();
		// what the main thread runs for a change notification
		shadowOf(cr).getContentObservers(Uri.parse("content://sms/")).iterator().next().onChange(false);
		// The change handler must return within 300,000,000 ns, that is 0.3 s.
		assertTrue("main thread held", System.nanoTime() - start < 300000000L);
		// A new number adds a third thread, which makes four adapter items.
		sms("inbox", "+15551230009", "New number", System.currentTimeMillis());
		waitFor(() -> old.getListView().getAdapter().getCount() == 4);
	}

	@Test
	public void copyOfAMissingFileReturnsWithoutCopying() throws Exception {
		File target = new File(context.getCacheDir(), "copy");
		// Copying from a missing source creates no target.
		ConversationsMainActivity.copyfile(new File(context.getCacheDir(), "missing").getPath(), target.getPath());
		assertEquals(false, target.exists());
	}

	@Test
	public void conversationAdapterTakesNewDataOfAnotherSize() throws Exception {
		ConversationMessages messages = new ConversationMessages();
		ArrayList<ConversationMessages.ConversationMessage> rows = new ArrayList<ConversationMessages.ConversationMessage>();
		rows.add(messages.new ConversationMessage());
		// Built with one row, the adapter must then take a list of two and hand back the new
		// objects themselves.
		ConversationListAdapter adapter = new ConversationListAdapter(context, 0, rows, null);
		ArrayList<ConversationMessages.ConversationMessage> newRows = new ArrayList<ConversationMessages.ConversationMessage>();
		newRows.add(messages.new ConversationMessage());
		newRows.add(messages.new ConversationMessage());
		adapter.updateData(newRows);
		assertEquals(2, adapter.getCount());
		assertTrue(adapter.getItem(1) == newRows.get(1));
	}

	@Test
	public void downloadClickedOnOneMmsLeavesTheNextMmsInThatRowDownloadable() throws Exception {
		MmscServer mmsc = new MmscServer();
		// Two notifications, for /mms/a and /mms/b, are sent one second apart so their dates
		// differ.
		for (String location : new String[] { "/mms/a", "/mms/b" }) {
			Intent received = new Intent(context, ProcessMessagesService.class).setAction(ProcessMessagesService.RECEIVER_ACTION_MMS)
					.putExtra("data", mmsc.notification(mmsc.url() + location, ALICE));
			Robolectric.buildService(ProcessMessagesService.class, received).create().startCommand(0, 1);
			Thread.sleep(1000); // MMS dates are in seconds, and the screen keys its messages by date
		}
		// The server stops before any download, so only the button state is checked.
		mmsc.stop();
		final ConversationActivity conversation = openThread(aliceThread);
		waitFor(() -> bubbles(conversation).size() == 4);
		ListView list = conversation.getListView();
		// Rows 2 and 3 are the two notifications. Row 3 is bound into the view whose download was
		// clicked for row 2, and it must still offer an enabled "Download …".
		View row = list.getAdapter().getView(2, null, list);
		row.findViewById(R.id.themDownload).performClick();
		TextView download = (TextView) list.getAdapter().getView(3, row, list).findViewById(R.id.themDownload);
		assertTrue(download.isEnabled());
		assertTrue(download.getText().toString(), download.getText().toString().startsWith("Download "));
	}

	@Test
	public void jogButtonsPlacedLowInTheirParentKeepTheirButtonsInside() throws Exception {
		JogDismissUnlockButtons jog = new JogDismissUnlockButtons(context);
		jog.onFinishInflate(); // as the layout inflater does once the children are in
		android.widget.FrameLayout screen = new android.widget.FrameLayout(context);
		// 480×200 with a 600 top margin puts the buttons in the bottom 200 px of the 800 px
		// parent.
		android.widget.FrameLayout.LayoutParams low = new android.widget.FrameLayout.LayoutParams(480, 200);
		low.topMargin = 600;
		screen.addView(jog, low);
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		View unlock = jog.findViewById(R.id.unlockScreenUnlockLayout);
		android.graphics.Rect at = new android.graphics.Rect();
		unlock.getDrawingRect(at);
		// Mapping the unlock layout's drawing rect into the jog view gives (0, 0, width, height).
		// The layout therefore sits at the jog view's origin, not shifted by the margin.
		jog.offsetDescendantRectToMyCoords(unlock, at);
		assertEquals(new android.graphics.Rect(0, 0, unlock.getWidth(), unlock.getHeight()), at);
	}
}
