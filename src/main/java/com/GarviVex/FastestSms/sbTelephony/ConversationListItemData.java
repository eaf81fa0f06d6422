package com.GarviVex.FastestSms.sbTelephony;

import android.content.Context;

import com.GarviVex.FastestSms.SmsDataManager;

/**
 * Display data of one row of the conversation list, taken from a thread: who it is with (names,
 * or numbers where there is no contact), the snippet of the latest message, its date and whether
 * anything in it is unread.
 */
public class ConversationListItemData {

    private final long mThreadId;
    private final String mFrom;
    private final String mSubject;
    private final String mDate;
    private final boolean mIsRead;

    public ConversationListItemData(Context context, Conversation conv) {
        mThreadId = conv.getThreadId();
        mFrom = conv.getRecipients().formatNames(", ");
        mSubject = conv.getSnippet() == null ? "" : conv.getSnippet();
        mDate = conv.getDate() > 0 ? SmsDataManager.millisToDate(conv.getDate()) : "";
        mIsRead = !conv.hasUnreadMessages();
    }

    public long getThreadId() {
        return mThreadId;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getDate() {
        return mDate;
    }

    public boolean isRead() {
        return mIsRead;
    }
}
