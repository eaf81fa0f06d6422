/*
 * Launches MainActivity under Robolectric over three seeded SMS threads and checks the
 * conversation list in the sliding menu, the thread context menu, Back and lock mode. Helpers lay
 * the window out at a fixed size and read each list row as text, find a row by its sender,
 * long-press rows and send Back as a down and up pair, idling the main looper after each step.
 * Most tests start through launchAccepted; the first accepts the EULA through its own dialog.
 */
package com.GarviVex.FastestSms.UserInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.GarviVex.FastestSms.R;
import com.GarviVex.FastestSms.host.HostProviders;
import com.GarviVex.FastestSms.sbTelephony.Contact;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Start, job 1 (the conversation list behind the sliding menu) and job 21 (lock mode, Back). */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    private Context context;
    private ContentResolver cr;
    /**
     * Thread of the read message from the contact's number, which tests open or delete.
     */
    private long aliceThread;

    @Before
    public void setUp() {
        HostProviders.register();
        context = RuntimeEnvironment.getApplication();
        cr = context.getContentResolver();
        Contact.invalidateCache();
        ContentValues contact = new ContentValues();
        contact.put("display_name", "Alice Martin");
        contact.put("data1", "+15551230001");
        cr.insert(ContactsContract.Data.CONTENT_URI, contact);
        long now = System.currentTimeMillis();
        // Alice's read message is two hours old, the unread one from a number without a contact
        // one hour, the sent one three hours, which fixes the list order.
        aliceThread = sms("inbox", "+15551230001", "Lunch?", now - 7200000L, 1);
        sms("inbox", "+15551230002", "Parcel today", now - 3600000L, 0);
        sms("sent", "+15551230003", "See you at 7", now - 10800000L, 1);
    }

    /**
     * read is 1 or 0 and decides whether the row shows the unread mark.
     */
    private long sms(String box, String address, String body, long date, int read) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("read", read);
        Cursor c = cr.query(cr.insert(Uri.parse("content://sms/" + box), v), new String[] { "thread_id" }, null, null, null);
        c.moveToFirst();
        long thread = c.getLong(0);
        c.close();
        return thread;
    }

    private static void idle() {
        // Two seconds of simulated time on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Started through the launcher intent, the EULA accepted through its dialog. */
    private MainActivity launchAccepted() {
        return EulaGate.accept(launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.getSlidingMenu().getMenu().findViewById(android.R.id.list);
    }

    /** Each laid-out row as "from | snippet | date", with " | unread" when marked so. */
    private static List<String> rows(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // An exact 720x1280 measure and layout gives the list real children to read.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        ListView list = list(activity);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView from = (TextView) row.findViewById(R.id.conversation_item_from);
            // Rows without a sender view, such as the list footer, are skipped.
            if (from == null)
                continue;
            rows.add(from.getText() + " | " + ((TextView) row.findViewById(R.id.conversation_item_snippet)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.conversation_item_date)).getText()
                    + (row.findViewById(R.id.conversation_item_unread).getVisibility() == View.VISIBLE ? " | unread" : ""));
        }
        return rows;
    }

    private static int rowOf(MainActivity activity, String from) {
        List<String> rows = rows(activity);
        // Matching the sender plus " |" keeps a name from matching a longer one that starts with
        // it.
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(from + " |"))
                return i;
        // Fails, listing every row read, when none matches.
        throw new AssertionError(from + " not in " + rows);
    }

    private static void pressBack(MainActivity activity) {
        // A full press needs both the down and the up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void acceptingTheEulaLeavesTheListOfEveryThreadOpen() {
        // Plain launch leaves the EULA dialog up so its own button can accept it.
        MainActivity activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        AlertDialog eula = EulaUI.mDialog;
        assertTrue(eula.isShowing());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Accepting leaves the menu with the list open.
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        List<String> rows = rows(activity);
        assertEquals(3, rows.size());
        // newest first; the number without a contact unread
        assertTrue(rows.get(0), rows.get(0).matches("\\+15551230002 \\| Parcel today \\| [^|]*\\d[^|]* \\| unread"));
        assertTrue(rows.get(1), rows.get(1).matches("Alice Martin \\| Lunch\\? \\| [^|]*\\d[^|]*"));
        assertTrue(rows.get(2), rows.get(2).matches("\\+15551230003 \\| See you at 7 \\| [^|]*\\d[^|]*"));
        // The footer counts the threads.
        TextView footer = (TextView) list(activity).findViewById(R.id.conversation_list_footer_text);
        assertEquals("3 " + context.getString(R.string.conversations), footer.getText().toString());

        // the list follows the provider: a message from a new number adds a thread on top
        sms("inbox", "+15551230004", "Hello", System.currentTimeMillis(), 0);
        idle();
        rows = rows(activity);
        assertEquals(4, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("+15551230004 | Hello | "));
    }

    @Test
    public void tappingAThreadOpensItInTheConversationPane() {
        MainActivity activity = launchAccepted();
        ListView list = list(activity);
        int row = rowOf(activity, "Alice Martin");
        // Child index equals row index here because rows() laid the list out from its top.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle();

        // Opening a thread closes the menu to show the pane.
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        assertTrue(activity.getActionBar().getTitle().toString().contains("Alice Martin"));
        assertEquals(String.valueOf(aliceThread), ConversationFragment.getActiveThreadId());
    }

    @Test
    public void newMessageButtonStartsANewMessage() {
        MainActivity activity = launchAccepted();
        activity.getSlidingMenu().getMenu().findViewById(R.id.newMessage).performClick();
        idle();

        assertFalse(activity.getSlidingMenu().isMenuShowing());
        assertEquals(context.getString(R.string.new_message), activity.getActionBar().getTitle().toString());
        // A new message has no thread yet, so the active id is empty.
        assertEquals("", ConversationFragment.getActiveThreadId());
    }

    /** Long-presses the row and picks the context-menu item with this title. */
    private static void longPress(MainActivity activity, String from, String item) {
        int row = rowOf(activity, from);
        list(activity).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Every entry with the title is clicked through the shadow list view.
        for (int i = 0; i < items.getCount(); i++)
            if (item.equals(String.valueOf(items.getItemAtPosition(i))))
                shadowOf(items).performItemClick(i);
        idle();
    }

    @Test
    public void longPressDeleteRemovesTheThread() {
        // Deleting a thread needs this app to be the default SMS app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        MainActivity activity = launchAccepted();
        longPress(activity, "Alice Martin", "Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.are_you_sure), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(2, rows(activity).size());
        // No SMS row is left with the deleted thread's id.
        Cursor c = cr.query(Uri.parse("content://sms"), null, "thread_id=?", new String[] { String.valueOf(aliceThread) }, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void deleteIsRefusedWhenNotTheDefaultSmsApp() {
        // Another package is the default, so the delete is met with the request to become the
        // default.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        MainActivity activity = launchAccepted();
        longPress(activity, "Alice Martin", "Delete");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.make_default_text_app), shadowOf(dialog).getMessage().toString());
        // The thread stays listed.
        assertEquals(3, rows(activity).size());
    }

    @Test
    public void backOpensTheListThenFinishes() {
        MainActivity activity = launchAccepted();
        // Closes the menu without animation so the first Back has a menu to open.
        activity.getSlidingMenu().showContent(false);

        pressBack(activity);
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        // The first Back reopens the list instead of finishing.
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockModeUntilTheUserUnlocks() {
        // Allows the lock warning to show.
        PersistentSharedPreferences.getInstance(context).putBooleanComplex(MainActivity.NEVER_SHOW_LOCK_WARNING_AGAIN, false);
        // Restricted input mode makes the keyguard read as locked.
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        // The unlock start action with a thread id extra opens that thread in lock mode.
        Intent fromUnlock = new Intent(context, MainActivity.class).setAction("START_FROM_UNLOCK")
                .putExtra("threadId", String.valueOf(aliceThread));
        MainActivity activity = EulaGate.accept(launch(fromUnlock));

        assertTrue(MainActivity.mIsLocked);
        // While locked the menu cannot slide, and Back does not open it.
        assertFalse(activity.getSlidingMenu().isSlidingEnabled());
        pressBack(activity);
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        // a menu action shows the locked warning instead
        shadowOf(activity).clickMenuItem(R.id.settings);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertEquals(context.getString(R.string.unlock_warning), shadowOf(warning).getMessage().toString());
        warning.dismiss();

        // ACTION_USER_PRESENT, sent on unlock, ends lock mode.
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertFalse(MainActivity.mIsLocked);
        assertTrue(activity.getSlidingMenu().isSlidingEnabled());
        // Once unlocked, Back opens the list again.
        pressBack(activity);
        assertTrue(activity.getSlidingMenu().isMenuShowing());
    }
}
