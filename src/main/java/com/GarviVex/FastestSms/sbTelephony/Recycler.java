/*
 * Recycler trims conversations that have grown past a per-thread limit. Both the check and the
 * trim start from getThreadIds, which lists every conversation id. The SmsRecycler and MmsRecycler
 * subclasses each supply one content Uri and one limit, and the shared counting and deleting code
 * works on whichever Uri the subclass gives. checkForThreadsOverLimit asks both singletons.
 * deleteOldMessages runs on one subclass, so trimming SMS and trimming MMS are two separate calls.
 */
package com.GarviVex.FastestSms.sbTelephony;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Deletes the oldest messages of threads that hold more than the limit: SMS_LIMIT text messages
 * or MMS_LIMIT multimedia messages per thread. Locked messages are kept.
 */
public abstract class Recycler {

    public static final int SMS_LIMIT = 500;
    public static final int MMS_LIMIT = 50;

    /**
     * The simple form of the conversation list, queried here only for its _id column, which is
     * used as the thread_id of each message.
     */
    private static final Uri THREADS_URI = Uri.parse("content://mms-sms/conversations?simple=true");

    private static SmsRecycler sSmsRecycler;
    private static MmsRecycler sMmsRecycler;

    /**
     * Created on first use; the class-level lock gives every caller the same instance.
     */
    public static synchronized SmsRecycler getSmsRecycler() {
        if (sSmsRecycler == null) {
            sSmsRecycler = new SmsRecycler();
        }
        return sSmsRecycler;
    }

    public static synchronized MmsRecycler getMmsRecycler() {
        if (sMmsRecycler == null) {
            sMmsRecycler = new MmsRecycler();
        }
        return sMmsRecycler;
    }

    // True when a thread holds more SMS or more MMS than the limit.
    public static boolean checkForThreadsOverLimit(Context context) {
        // Stops at the first thread over a limit. The MMS count is only run when the SMS count for
        // that thread is within its limit.
        for (long threadId : getThreadIds(context)) {
            if (getSmsRecycler().countMessages(context, threadId) > SMS_LIMIT
                    || getMmsRecycler().countMessages(context, threadId) > MMS_LIMIT) {
                return true;
            }
        }
        return false;
    }

    private static long[] getThreadIds(Context context) {
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), THREADS_URI,
                new String[] { "_id" }, null, null, null);
        // A failed query gives an empty array, so both loops over the thread ids do nothing.
        if (c == null) {
            return new long[0];
        }
        try {
            // The array is sized from the cursor's row count, so each row fills exactly one slot.
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    protected abstract Uri getUri();

    protected abstract int getLimit();

    int countMessages(Context context, long threadId) {
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), getUri(),
                new String[] { "_id" }, "thread_id=?", new String[] { String.valueOf(threadId) }, null);
        // A failed query counts as an empty thread, so the thread never looks over the limit.
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Each thread is read newest first. For example, an SMS thread of 503 messages has its 500th
     * newest at position 499, and its 3 older messages are deleted unless they are locked.
     */
    public void deleteOldMessages(Context context) {
        for (long threadId : getThreadIds(context)) {
            String thread = String.valueOf(threadId);
            Cursor c = SqliteWrapper.query(context, context.getContentResolver(), getUri(),
                    new String[] { "date" }, "thread_id=?", new String[] { thread }, "date DESC");
            if (c == null) {
                continue;
            }
            try {
                // Everything older than the oldest message still within the limit goes.
                if (c.getCount() > getLimit() && c.moveToPosition(getLimit() - 1)) {
                    // The comparison is strict, so messages with the same date as the boundary
                    // message stay, and the thread may keep a few more than the limit.
                    SqliteWrapper.delete(context, context.getContentResolver(), getUri(),
                            "thread_id=? AND locked=0 AND date<?", new String[] { thread, c.getString(0) });
                }
            } finally {
                c.close();
            }
        }
    }

    public static class SmsRecycler extends Recycler {
        @Override
        protected Uri getUri() {
            return Telephony.Sms.CONTENT_URI;
        }

        @Override
        protected int getLimit() {
            return SMS_LIMIT;
        }
    }

    public static class MmsRecycler extends Recycler {
        @Override
        protected Uri getUri() {
            return Telephony.Mms.CONTENT_URI;
        }

        @Override
        protected int getLimit() {
            return MMS_LIMIT;
        }
    }
}
