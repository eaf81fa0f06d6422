package com.GarviVex.FastestSms.sbTelephony;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * One message thread of the telephony provider: its id, recipients and the thread row's
 * summary (date, snippet, message count, read state). A thread for a set of recipients is found
 * or created through content://mms-sms/threadID.
 */
public class Conversation {

    private static final Uri ALL_THREADS_URI = Uri.parse("content://mms-sms/conversations?simple=true");
    private static final Uri THREAD_ID_URI = Uri.parse("content://mms-sms/threadID");
    private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");

    private static final String[] ALL_THREADS_PROJECTION = { "_id", "date", "message_count",
            "recipient_ids", "snippet", "snippet_cs", "read", "error", "has_attachment" };

    private static int sLoading;

    public String mLastSentContact;

    private final Context mContext;
    private long mThreadId;
    private ContactList mRecipients = new ContactList();
    private long mDate;
    private String mSnippet;
    private boolean mHasUnreadMessages;

    private Conversation(Context context, long threadId) {
        mContext = context;
        mThreadId = threadId;
    }

    public static Conversation get(Context context, long threadId, boolean allowQuery) {
        Conversation conv = new Conversation(context, threadId);
        if (threadId <= 0 || !allowQuery) {
            return conv;
        }
        startLoading();
        try {
            Cursor c = SqliteWrapper.query(context, context.getContentResolver(), ALL_THREADS_URI,
                    ALL_THREADS_PROJECTION, "_id=?", new String[] { String.valueOf(threadId) }, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        conv.fillFromCursor(c);
                    }
                } finally {
                    c.close();
                }
            }
        } finally {
            stopLoading();
        }
        return conv;
    }

    // The thread of these recipients, created in the provider when it does not exist yet. No
    // recipients give a conversation without a thread.
    public static Conversation get(Context context, ContactList recipients, boolean allowQuery) {
        if (recipients == null || recipients.isEmpty()) {
            return new Conversation(context, 0);
        }
        long threadId = getOrCreateThreadId(context, recipients);
        Conversation conv = get(context, threadId, allowQuery);
        conv.mRecipients = recipients;
        return conv;
    }

    // A thread Uri (content://mms-sms/conversations/<id>) or a list of numbers after the scheme
    // (smsto:, sms:), separated by commas or semicolons.
    public static Conversation get(Context context, Uri uri, boolean allowQuery) {
        if (uri == null) {
            return new Conversation(context, 0);
        }
        if ("content".equals(uri.getScheme()) && uri.getPathSegments().size() >= 2) {
            try {
                return get(context, Long.parseLong(uri.getPathSegments().get(1)), allowQuery);
            } catch (NumberFormatException e) {
            }
        }
        String numbers = uri.getSchemeSpecificPart();
        int query = numbers.indexOf('?');
        if (query >= 0) {
            numbers = numbers.substring(0, query);
        }
        ContactList recipients = new ContactList();
        for (String number : numbers.split("[,;]")) {
            number = number.trim();
            if (number.length() > 0) {
                recipients.add(Contact.get(number, allowQuery));
            }
        }
        return get(context, recipients, allowQuery);
    }

    // A row of the all-threads query.
    public static Conversation from(Context context, Cursor cursor) {
        Conversation conv = new Conversation(context, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        startLoading();
        try {
            conv.fillFromCursor(cursor);
        } finally {
            stopLoading();
        }
        return conv;
    }

    public static void startQueryForAll(AsyncQueryHandler handler, int token) {
        handler.cancelOperation(token);
        handler.startQuery(token, null, ALL_THREADS_URI, ALL_THREADS_PROJECTION, null, null, "date DESC");
    }

    // True while a conversation is being read from the provider (it looks up its contacts then).
    public static synchronized boolean loadingThreads() {
        return sLoading > 0;
    }

    private static synchronized void startLoading() {
        sLoading++;
    }

    private static synchronized void stopLoading() {
        sLoading--;
    }

    private void fillFromCursor(Cursor c) {
        mDate = c.getLong(c.getColumnIndexOrThrow("date"));
        mSnippet = c.getString(c.getColumnIndexOrThrow("snippet"));
        mHasUnreadMessages = c.getInt(c.getColumnIndexOrThrow("read")) == 0;
        mRecipients = getRecipientsByIds(mContext, c.getString(c.getColumnIndexOrThrow("recipient_ids")));
    }

    // recipient_ids holds canonical address ids separated by spaces.
    private static ContactList getRecipientsByIds(Context context, String recipientIds) {
        ContactList list = new ContactList();
        if (TextUtils.isEmpty(recipientIds)) {
            return list;
        }
        for (String id : recipientIds.trim().split(" +")) {
            Cursor c = SqliteWrapper.query(context, context.getContentResolver(), CANONICAL_ADDRESSES_URI,
                    new String[] { "address" }, "_id=?", new String[] { id }, null);
            if (c == null) {
                continue;
            }
            try {
                if (c.moveToFirst()) {
                    list.add(Contact.get(c.getString(0), true));
                }
            } finally {
                c.close();
            }
        }
        return list;
    }

    private static long getOrCreateThreadId(Context context, ContactList recipients) {
        Uri.Builder builder = THREAD_ID_URI.buildUpon();
        for (String number : recipients.getNumbers()) {
            builder.appendQueryParameter("recipient", number);
        }
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), builder.build(),
                new String[] { "_id" }, null, null, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public long getThreadId() {
        return mThreadId;
    }

    // The thread id, creating the thread of the recipients first when there is none.
    public synchronized long ensureThreadId() {
        if (mThreadId <= 0) {
            mThreadId = getOrCreateThreadId(mContext, mRecipients);
        }
        return mThreadId;
    }

    public ContactList getRecipients() {
        return mRecipients;
    }

    // New recipients make it a different thread: the id is found again by ensureThreadId.
    public synchronized void setRecipients(ContactList list) {
        if (list != mRecipients) {
            mRecipients = list;
            mThreadId = 0;
        }
    }

    public void setDraftState(boolean hasDraft) {
        if (mThreadId <= 0) {
            return;
        }
        // The older screens never run DraftCache.init; the cache is read then.
        if (DraftCache.getInstance() == null) {
            DraftCache.init(mContext);
        }
        DraftCache.getInstance().setDraftState(mThreadId, hasDraft);
    }

    public long getDate() {
        return mDate;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public boolean hasUnreadMessages() {
        return mHasUnreadMessages;
    }
}
