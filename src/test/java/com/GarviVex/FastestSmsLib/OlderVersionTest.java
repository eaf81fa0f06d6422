package com.GarviVex.FastestSmsLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.host.HostProviders;
import com.GarviVex.FastestSms.sbTelephony.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OlderVersionTest {

	Context context;
	ContentResolver cr;
	long aliceThread;

	@Before
	public void setUp() {
		ShadowLog.stream = System.out;
		HostProviders.register();
		context = RuntimeEnvironment.getApplication();
		cr = context.getContentResolver();
		Contact.invalidateCache();
		ContentValues contact = new ContentValues();
		contact.put("display_name", "Alice Martin");
		contact.put("data1", "+15551230001");
		cr.insert(ContactsContract.Data.CONTENT_URI, contact);
		long now = System.currentTimeMillis();
		aliceThread = sms("inbox", "+15551230001", "Lunch?", now - 7200000L);
		sms("sent", "+15551230001", "Yes, 12:30", now - 5000000L);
		sms("inbox", "+15551230002", "Parcel today", now - 3600000L);
	}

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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void listShowsThreadsWithFooterCount() throws Exception {
		ConversationsMainActivity list = Robolectric.buildActivity(ConversationsMainActivity.class,
				new Intent(context, ConversationsMainActivity.class)).setup().get();
		idle();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ListView lv = list.getListView();
		System.out.println("COUNT " + lv.getCount() + " title " + list.getTitle());
		TextView footer = (TextView) list.findViewById(R.id.conversation_list_footer_text);
		System.out.println("FOOTER " + footer.getText());
		int row = -1;
		for (int i = 0; i < lv.getCount() - 1; i++) {
			Cursor c = (Cursor) lv.getItemAtPosition(i);
			if (c.getLong(c.getColumnIndexOrThrow("_id")) == aliceThread) row = i;
		}
		View v = lv.getAdapter().getView(row, null, lv);
		lv.performItemClick(v, row, lv.getItemIdAtPosition(row));
		Intent open = null;
		for (int t = 0; t < 50 && open == null; t++) { Thread.sleep(100); idle(); open = shadowOf(list).getNextStartedActivity(); }
		System.out.println("OPEN " + open + " " + open.getExtras());
		ConversationActivity conv = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
		idle();
		Thread.sleep(500);
		idle();
		ListView msgs = conv.getListView();
		System.out.println("MSGS " + msgs.getCount() + " title " + conv.getTitle());
		for (int i = 0; i < msgs.getCount(); i++) {
			View r = msgs.getAdapter().getView(i, null, msgs);
			TextView me = (TextView) r.findViewById(R.id.meText);
			TextView them = (TextView) r.findViewById(R.id.themText);
			System.out.println("ROW " + (me.getVisibility()) + me.getText() + " / " + them.getText());
		}
	}
}
