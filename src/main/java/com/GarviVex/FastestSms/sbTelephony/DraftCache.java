/*
 * Holds one process-wide set of draft thread ids; getInstance returns null until init has run, and
 * each init call builds a fresh instance by reading the providers again.
 */
package com.GarviVex.FastestSms.sbTelephony;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashSet;

/**
 * The ids of the threads that hold a draft, read from the SMS and MMS draft boxes at init and
 * kept up to date by Conversation.setDraftState.
 */
public class DraftCache {

    private static final Uri SMS_DRAFT_URI = Uri.parse("content://sms/draft");

    private static DraftCache sInstance;

    private final HashSet<Long> mDraftSet = new HashSet<Long>();

    private DraftCache(Context context) {
        // Both boxes feed one HashSet, so a thread with both an SMS and an MMS draft is stored
        // once.
        addThreadIds(context, SMS_DRAFT_URI);
        addThreadIds(context, Telephony.Mms.Draft.CONTENT_URI);
    }

    public static void init(Context context) {
        sInstance = new DraftCache(context.getApplicationContext());
    }

    public static DraftCache getInstance() {
        return sInstance;
    }

    private void addThreadIds(Context context, Uri uri) {
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), uri,
                new String[] { "thread_id" }, null, null, null);
        // A null cursor leaves that box's threads out of the set instead of failing.
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                mDraftSet.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
    }

    /**
     * Synchronized so concurrent callers cannot corrupt the HashSet; removing an id that is absent
     * does nothing.
     */
    public synchronized void setDraftState(long threadId, boolean hasDraft) {
        if (hasDraft) {
            mDraftSet.add(threadId);
        } else {
            mDraftSet.remove(threadId);
        }
    }
}
