package com.GarviVex.FastestSms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Helpers over the SMS store: storing a received message, reading a row, deleting a thread's
 * messages, and the date texts the screens show.
 */
public class SmsDataManager {

    public static final String THREAD_ID = "thread_id";

    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri MMS_URI = Uri.parse("content://mms");

    // Used as a file name stem, so it holds no separators.
    public static String getNow() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public static String millisToDate(long milliseconds) {
        return new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(new Date(milliseconds));
    }

    // Stores a received message, unread, in the inbox of the given thread.
    public static Uri insertMessageIntoSmsDatabase(Context context, String message, String address, String threadId) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", message);
        values.put("date", System.currentTimeMillis());
        values.put("read", 0);
        values.put("seen", 0);
        values.put("type", 1);
        if (threadId != null) {
            values.put(THREAD_ID, Long.valueOf(threadId));
        }
        return context.getContentResolver().insert(SMS_INBOX_URI, values);
    }

    // Every column of the cursor's current row, keyed by column name.
    public static HashMap<String, String> getSmsDataFromCursor(Cursor c) {
        HashMap<String, String> data = new HashMap<String, String>();
        for (String column : c.getColumnNames()) {
            data.put(column, c.getString(c.getColumnIndex(column)));
        }
        return data;
    }

    public static void deleteSmsMmsMessengesFromThreadId(ContentResolver cr, String threadId) {
        String[] args = new String[] { threadId };
        cr.delete(SMS_URI, "thread_id=?", args);
        cr.delete(MMS_URI, "thread_id=?", args);
    }
}
