/*
 * Checks, against the providers HostProviders registers, how Conversation maps recipients to
 * thread ids, how ConversationFragment's SortCursor merges a thread's SMS and MMS rows, and how
 * ContactsHelper finds the sender of an MMS-only thread. setUp resets the Contact cache so that
 * contacts from an earlier test are not reused. recipients builds a ContactList through
 * Contact.get, and insertSms writes SMS rows with a fixed address into a chosen box and thread.
 */
package com.GarviVex.FastestSms.sbTelephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.GarviVex.FastestSms.SortCursor;
import com.GarviVex.FastestSms.UserInterface.ConversationFragment;
import com.GarviVex.FastestSms.host.HostProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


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

    @Test
    public void recipientsFindOrCreateTheirThread() {
        // Asking with create set to true gives a positive thread id. The lookups below must return
        // the same id for the same number written another way.
        Conversation first = Conversation.get(context, recipients("5550100"), true);
        assertTrue(first.getThreadId() > 0);
        // Same number (formatted differently), or the number in an sms: Uri: the same thread.
        assertEquals(first.getThreadId(), Conversation.get(context, recipients("555-0100"), true).getThreadId());
        // The Uri form resolves its number to the same thread.
        assertEquals(first.getThreadId(), Conversation.get(context, Uri.parse("@value sms:5550100"), true).getThreadId());
        // A group is a thread of its own.
        long group = Conversation.get(context, recipients("5550100", "5550199"), true).getThreadId();
        assertNotEquals(first.getThreadId(), group);
        // Loading the group thread by id gives the recipients back in the order they were added,
        // joined by the separator.
        assertEquals("5550100, 5550199", Conversation.get(context, group, true).getRecipients().formatNames(", "));
        assertEquals(java.util.Arrays.asList("5550100", "5550199"), ContactsHelper.getRecipients(cr, String.valueOf(group)));
        // No recipients: no thread until some are set.
        Conversation none = Conversation.get(context, new ContactList(), true);
        // Without recipients no thread is made and the id stays 0. ensureThreadId after
        // setRecipients then finds the existing thread rather than making a new one.
        assertEquals(0, none.getThreadId());
        none.setRecipients(recipients("5550100"));
        assertEquals(first.getThreadId(), none.ensureThreadId());
    }

    @Test
    public void conversationCursorMergesBoxesByDate() {
        long t = Conversation.get(context, recipients("5550100"), true).getThreadId();
        // A fixed base time. SMS at +1000, +3000 and +5000 ms and the MMS at +4000 ms put the rows
        // in the order first, second, mms, fourth.
        long now = 1700000000000L;
        insertSms("sent", t, now + 3000, "second");
        insertSms("inbox", t, now + 1000, "first");
        insertSms("inbox", t, now + 5000, "fourth");
        insertSms("inbox", t, now + 5000, "fourth again"); // same date in one box: grouped into one row
        ContentValues mms = new ContentValues();
        mms.put("thread_id", t);
        // (now + 4000) / 1000 is 1700000004 s. The merged order below shows this row sorting
        // between the +3000 ms and +5000 ms SMS.
        mms.put("date", (now + 4000) / 1000); // MMS dates are seconds
        cr.insert(Uri.parse("content://mms/inbox"), mms);

        SortCursor c = ConversationFragment.getConversationSortCursor(cr, String.valueOf(t));
        // Five inserts give four rows, because the two inbox rows at +5000 ms become one.
        assertEquals(4, c.getCount());
        String[] bodies = new String[4];
        while (c.moveToNext()) {
            int body = c.getColumnIndex("body");
            // A row with no body column is the MMS row.
            bodies[c.getPosition()] = body < 0 ? "mms" : c.getString(body);
        }
        assertEquals("first", bodies[0]);
        assertEquals("second", bodies[1]);
        assertEquals("mms", bodies[2]);
        // Only the prefix is checked, since either of the two same-date bodies may be the one
        // shown.
        assertTrue(bodies[3].startsWith("fourth"));
    }

    @Test
    public void mmsOnlyThreadGivesTheSendersAddress() {
        long t = Conversation.get(context, recipients("5550123"), true).getThreadId();
        ContentValues mms = new ContentValues();
        mms.put("thread_id", t);
        Uri uri = cr.insert(Uri.parse("content://mms/inbox"), mms);
        ContentValues from = new ContentValues();
        from.put("address", "5550123");
        // Type 137 marks the From address in the MMS address table.
        from.put("type", 137);
        cr.insert(Uri.withAppendedPath(uri, "addr"), from);
        // The thread holds no SMS, so the address must come from the MMS address row.
        assertEquals("5550123", ContactsHelper.getContactNameAndNumberAndAddressThreadId(cr, t).get("address"));
    }

    private void insertSms(String box, long thread, long date, String body) {
        ContentValues v = new ContentValues();
        v.put("thread_id", thread);
        v.put("address", "5550100");
        v.put("date", date);
        v.put("body", body);
        cr.insert(Uri.parse("content://sms/" + box), v);
    }

}
