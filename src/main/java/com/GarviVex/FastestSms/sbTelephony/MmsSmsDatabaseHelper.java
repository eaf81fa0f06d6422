/*
 * Keeps a per-app SQLite database with sms, pdu and threads tables, and keeps each thread row in
 * step with its messages. getInstance hands out one shared helper built on the application
 * context. updateAllThreads picks the threads touched by a message filter and has updateThread
 * recount and re-date each one from its sms and pdu rows. It then deletes the threads that no
 * message points to. Callers pass in the database to work on.
 */
package com.GarviVex.FastestSms.sbTelephony;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own message database (tables sms, pdu and threads, shaped like the telephony
 * provider's). updateAllThreads recomputes each thread row from its messages.
 */
public class MmsSmsDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mmssms.db";
    private static final int DATABASE_VERSION = 1;

    private static MmsSmsDatabaseHelper sInstance;

    private MmsSmsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper; the application context
     * is kept so the singleton holds no activity or service beyond its life.
     */
    public static synchronized MmsSmsDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MmsSmsDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, date INTEGER,"
                + " read INTEGER DEFAULT 0, type INTEGER, body TEXT)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
                + " read INTEGER DEFAULT 0, msg_box INTEGER, sub TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, read INTEGER DEFAULT 1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Recomputes date, message_count, snippet and read of the threads whose messages match the
    // where clause (all threads when it is null), then drops threads left without messages.
    public static void updateAllThreads(SQLiteDatabase db, String where, String[] whereArgs) {
        // The same filter goes into both the sms and the pdu subquery, so its ? placeholders
        // appear twice; concat doubles whereArgs to match.
        String filter = where == null ? "" : " WHERE (" + where + ")";
        Cursor c = db.rawQuery("SELECT _id FROM threads WHERE _id IN (SELECT DISTINCT thread_id FROM sms" + filter
                + " UNION SELECT DISTINCT thread_id FROM pdu" + filter + ")", concat(whereArgs));
        try {
            while (c.moveToNext()) {
                updateThread(db, c.getLong(0));
            }
        } finally {
            c.close();
        }
        // The NOT NULL conditions matter: if either subquery yielded a NULL, NOT IN would be NULL
        // for every row and no thread would be deleted.
        db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms WHERE thread_id NOT NULL"
                + " UNION SELECT thread_id FROM pdu WHERE thread_id NOT NULL)", null);
    }

    private static String[] concat(String[] whereArgs) {
        if (whereArgs == null) {
            return null;
        }
        // Example: {"5"} becomes {"5", "5"}, one copy for each subquery in updateAllThreads; a
        // null array stays null.
        String[] args = new String[whereArgs.length * 2];
        System.arraycopy(whereArgs, 0, args, 0, whereArgs.length);
        System.arraycopy(whereArgs, 0, args, whereArgs.length, whereArgs.length);
        return args;
    }

    private static void updateThread(SQLiteDatabase db, long threadId) {
        String[] args = new String[] { String.valueOf(threadId) };
        // MMS dates are in seconds, SMS dates in milliseconds.
        Cursor c = db.rawQuery("SELECT date, body, read FROM (SELECT date, body, read FROM sms WHERE thread_id=?"
                + " UNION ALL SELECT date * 1000, sub, read FROM pdu WHERE thread_id=?) ORDER BY date DESC",
                new String[] { args[0], args[0] });
        try {
            ContentValues values = new ContentValues();
            // The count covers both tables, because UNION ALL keeps every row, duplicates
            // included.
            values.put("message_count", c.getCount());
            int read = 1;
            // Rows come newest first, so the first row sets the thread's date and snippet, which
            // is an SMS body or an MMS subject (possibly null). Example: an SMS at 1000 ms and an
            // MMS at 2 s (2000 after scaling) put the MMS first.
            if (c.moveToFirst()) {
                values.put("date", c.getLong(0));
                values.put("snippet", c.getString(1));
                do {
                    // One unread message marks the whole thread unread; a thread with no rows
                    // keeps read=1 and gets no date or snippet.
                    if (c.getInt(2) == 0) {
                        read = 0;
                    }
                } while (c.moveToNext());
            }
            values.put("read", read);
            db.update("threads", values, "_id=?", args);
        } finally {
            c.close();
        }
    }
}
