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
		org.robolectric.shadows.ShadowLog.stream = System.out;
		HostProviders.register();
		context = RuntimeEnvironment.getApplication();
		cr = context.getContentResolver();
		context.getSharedPreferences("EulaAcceptanceVersion6", 0).edit().putBoolean("EulaAccepted", true).commit();
		PersistentSharedPreferences.getInstance(context).putBooleanComplex(IconPlacementUI.ICON_NEVER_AGAIN, true);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
		Contact.invalidateCache();
		SelectionOverlay.mShowSelection = false;
		ContentValues contact = new ContentValues();
		contact.put("display_name", "Alice Martin");
		contact.put("data1", ALICE);
		cr.insert(ContactsContract.Data.CONTENT_URI, contact);
	}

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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	ActivityController<MainActivity> open(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	ActivityController<MainActivity> launch() {
		return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Launches the app and taps the thread's row in the conversation list. */
	ActivityController<MainActivity> openThread(long threadId) {
		ActivityController<MainActivity> controller = launch();
		ListView list = (ListView) controller.get().getSlidingMenu().getMenu().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			Cursor row = (Cursor) list.getItemAtPosition(i);
			if (row.getLong(row.getColumnIndexOrThrow("_id")) == threadId) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				idle();
				return controller;
			}
		}
		throw new AssertionError("thread " + threadId + " not in the list");
	}

	static ConversationFragment fragment(MainActivity activity) {
		return (ConversationFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(ConversationFragment.class.getName());
	}

	/** Each bubble as "me: text" or "them: text", in list order. */
	static List<String> bubbles(MainActivity activity) {
		ListView list = fragment(activity).getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView me = (TextView) row.findViewById(R.id.meText);
			TextView them = (TextView) row.findViewById(R.id.themText);
			out.add(me != null ? "me: " + me.getText() : "them: " + them.getText());
		}
		return out;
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

	static void png(MainActivity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// test-classes/com/android/tools/test_config.properties lies in the build directory
		File config = new File(ConversationJobsTest.class.getClassLoader()
				.getResource("com/android/tools/test_config.properties").toURI());
		File dir = new File(config.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile(), "screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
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
		assertTrue(shown.get(2).startsWith("them: Great"));
		assertEquals("Alice Martin <" + ALICE + ">", String.valueOf(activity.getActionBar().getTitle()));
		png(activity, "conversation");
	}
}
