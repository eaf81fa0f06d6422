package com.GarviVex.FastestSms.sbTelephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.GarviVex.FastestSms.SmsDataManager;
import com.GarviVex.FastestSms.SortCursor;
import com.GarviVex.FastestSms.UserInterface.ConversationFragment;
import com.GarviVex.FastestSms.host.HostProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TelephonyDataTest {

    private Context context;
    private ContentResolver cr;

    @Before
    public void setUp() {
        HostProviders.register();
        context = RuntimeEnvironment.getApplication();
        cr = context.getContentResolver();
        Contact.init(context);
        Contact.invalidateCache();
    }

    private ContactList recipients(String... numbers) {
        ContactList list = new ContactList();
        for (String number : numbers) {
            list.add(Contact.get(number, true));
        }
        return list;
    }

    private void addContact(String name, String number, byte[] photo) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", number);
        v.put("data15", photo);
        cr.insert(ContactsContract.Contacts.CONTENT_URI, v);
    }

    private Cursor thread(long id) {
        Cursor c = cr.query(Uri.parse("content://mms-sms/conversations?simple=true"), null, "_id=?",
                new String[] { String.valueOf(id) }, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void recipientsFindOrCreateTheirThread() {
        Conversation first = Conversation.get(context, recipients("5550100"), true);
        assertTrue(first.getThreadId() > 0);
        // Same number (formatted differently), or the number in an sms: Uri: the same thread.
        assertEquals(first.getThreadId(), Conversation.get(context, recipients("555-0100"), true).getThreadId());
        assertEquals(first.getThreadId(), Conversation.get(context, Uri.parse("@value sms:5550100"), true).getThreadId());
        // A group is a thread of its own.
        long group = Conversation.get(context, recipients("5550100", "5550199"), true).getThreadId();
        assertNotEquals(first.getThreadId(), group);
        assertEquals("5550100, 5550199", Conversation.get(context, group, true).getRecipients().formatNames(", "));
        // No recipients: no thread until some are set.
        Conversation none = Conversation.get(context, new ContactList(), true);
        assertEquals(0, none.getThreadId());
        none.setRecipients(recipients("5550100"));
        assertEquals(first.getThreadId(), none.ensureThreadId());
    }

    @Test
    public void receivedMessageGoesToTheInboxOfItsThread() {
        long threadId = Conversation.get(context, recipients("5550100"), true).getThreadId();
        Uri row = SmsDataManager.insertMessageIntoSmsDatabase(context, "Hello", "5550100", String.valueOf(threadId));

        Cursor c = cr.query(row, new String[] { "*" }, null, null, null);
        c.moveToFirst();
        assertEquals("Hello", SmsDataManager.getSmsDataFromCursor(c).get("body"));
        assertEquals(1, cr.query(Uri.parse("content://sms/inbox"), null, "thread_id=?",
                new String[] { String.valueOf(threadId) }, null).getCount());

        Cursor t = thread(threadId);
        assertEquals("Hello", t.getString(t.getColumnIndex("snippet")));
        assertEquals(1, t.getInt(t.getColumnIndex("message_count")));
        Conversation conv = Conversation.from(context, t);
        assertTrue(conv.hasUnreadMessages());
        assertEquals("5550100", conv.getRecipients().get(0).getNumber());

        // Deleting the thread's messages removes the thread.
        SmsDataManager.deleteSmsMmsMessengesFromThreadId(cr, String.valueOf(threadId));
        assertEquals(0, thread(threadId).getCount());
    }

    @Test
    public void conversationCursorMergesBoxesByDate() {
        long t = Conversation.get(context, recipients("5550100"), true).getThreadId();
        long now = 1700000000000L;
        insertSms("sent", t, now + 3000, "second");
        insertSms("inbox", t, now + 1000, "first");
        insertSms("inbox", t, now + 5000, "fourth");
        insertSms("inbox", t, now + 5000, "fourth again"); // same date in one box: grouped into one row
        ContentValues mms = new ContentValues();
        mms.put("thread_id", t);
        mms.put("date", (now + 4000) / 1000); // MMS dates are seconds
        cr.insert(Uri.parse("content://mms/inbox"), mms);

        SortCursor c = ConversationFragment.getConversationSortCursor(cr, String.valueOf(t));
        assertEquals(4, c.getCount());
        String[] bodies = new String[4];
        while (c.moveToNext()) {
            int body = c.getColumnIndex("body");
            bodies[c.getPosition()] = body < 0 ? "mms" : c.getString(body);
        }
        assertEquals("first", bodies[0]);
        assertEquals("second", bodies[1]);
        assertEquals("mms", bodies[2]);
        assertTrue(bodies[3].startsWith("fourth"));
    }

    private void insertSms(String box, long thread, long date, String body) {
        ContentValues v = new ContentValues();
        v.put("thread_id", thread);
        v.put("address", "5550100");
        v.put("date", date);
        v.put("body", body);
        cr.insert(Uri.parse("content://sms/" + box), v);
    }

    @Test
    public void contactLookupGivesNameOfSavedContactAndNumberOtherwise() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        addContact("Ann", "+1 555 0100", png.toByteArray());

        Contact ann = Contact.get("5550100", true);
        assertTrue(ann.existsInDatabase());
        assertEquals("Ann", ann.getName());
        assertEquals("Ann <5550100>", ann.getNameAndNumber());
        assertSame(ann, Contact.get("5550100", false));
        Drawable fallback = new ColorDrawable();
        assertTrue(ann.getAvatar(context, fallback) instanceof BitmapDrawable);

        Contact stranger = Contact.get("5550199", true);
        assertFalse(stranger.existsInDatabase());
        assertEquals("5550199", stranger.getName());
        assertEquals("5550199", stranger.getNameAndNumber());
        assertSame(fallback, stranger.getAvatar(context, fallback));

        ContactList both = new ContactList();
        both.add(ann);
        both.add(stranger);
        assertEquals("Ann <5550100>,5550199", both.formatNamesAndNumbers(","));
    }

    @Test
    public void settingsScreenValuesAreReadByBothPreferenceClasses() {
        // List preferences keep text.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("global_theme", "2").putString(SharedPreferencesManager.SHOW_UNLOCK_INFO_WHEN, "1").commit();
        PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(context);
        assertEquals(2, prefs.getInt("global_theme"));
        assertEquals(-1, prefs.getLong("never_set"));
        SharedPreferencesManager settings = SharedPreferencesManager.getInstance(context);
        assertEquals(1, settings.getIntFromStringSafe(SharedPreferencesManager.SHOW_UNLOCK_INFO_WHEN));
        assertEquals(-1, settings.getIntFromStringSafe("never_set"));
        assertTrue(settings.getBooleanComplex("never_set", true));
    }

    @Test
    public void recyclerDeletesTheOldestMessagesOverTheLimit() {
        long t = Conversation.get(context, recipients("5550100"), true).getThreadId();
        for (int i = 1; i <= Recycler.SMS_LIMIT; i++) {
            insertSms("inbox", t, 1700000000000L + i, "m" + i);
        }
        assertFalse(Recycler.checkForThreadsOverLimit(context));
        insertSms("inbox", t, 1800000000000L, "newest");
        assertTrue(Recycler.checkForThreadsOverLimit(context));

        Recycler.getSmsRecycler().deleteOldMessages(context);
        assertEquals(0, cr.query(Uri.parse("content://sms"), null, "body='m1'", null, null).getCount());
        assertEquals(Recycler.SMS_LIMIT, cr.query(Uri.parse("content://sms"), null, null, null, null).getCount());
    }
}
