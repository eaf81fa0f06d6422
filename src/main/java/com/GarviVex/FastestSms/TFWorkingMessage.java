package com.GarviVex.FastestSms;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.GarviVex.FastestSms.UserInterface.ConversationFragment;
import com.GarviVex.FastestSms.sbTelephony.Conversation;
import com.GarviVex.FastestSms.sbTelephony.LayoutManager;
import com.GarviVex.FastestSms.sbTelephony.LogTag;
import com.GarviVex.FastestSms.sbTelephony.MmsException;
import com.GarviVex.FastestSms.sbTelephony.PduPersister;
import com.GarviVex.FastestSms.sbTelephony.Telephony;
import com.GarviVex.FastestSms.sbTelephony.WorkingMessage;

//===============================================
//Working Message
//===============================================

public class TFWorkingMessage extends WorkingMessage {
	public boolean mForwarding = false;

	@Override
	public Conversation getConversation() {
		return super.getConversation();
	}

	/**
	 * Without a fragment there is no status listener. The fields are reset after super, and
	 * LayoutManager is initialised on every construction.
	 */
	private TFWorkingMessage(Context context) {
		super(context);
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		mStatusListener = null;
		mAttachmentType = 0;
		mText = "";
		LayoutManager.init(mContext);
	}

	/**
	 * The fragment must be attached, because its getActivity() supplies the Context and content
	 * resolver.
	 */
	private TFWorkingMessage(ConversationFragment activity) {
		super(activity);
		mContext = activity.getActivity();
		mContentResolver = mContext.getContentResolver();
		mStatusListener = activity;
		mAttachmentType = 0;
		mText = "";
		LayoutManager.init(mContext);
	}

	/**
	 * This overload takes a plain Context, so the message has no status listener.
	 */
	public static TFWorkingMessage createEmpty(Context c) {
		// Make a new empty working message.
		return new TFWorkingMessage(c);
	}

	public static TFWorkingMessage createEmpty(ConversationFragment activity) {
		// Make a new empty working message.
		return new TFWorkingMessage(activity);
	}

	/**
	 * If the conversation has no draft to load, a fresh empty message is returned instead.
	 */
	public static TFWorkingMessage loadDraft(ConversationFragment activity, Conversation conv) {
		TFWorkingMessage msg = new TFWorkingMessage(activity);
		if (msg.loadFromConversation(conv)) {
			return msg;
		}
		return createEmpty(activity);
	}

	/**
	 * Returns null when the move to drafts fails or when loadFromUri fails, so callers must handle
	 * null. After a move, uri points at the draft copy.
	 */
	public static TFWorkingMessage load(ConversationFragment activity, Uri uri) {
		// If the message is not already not a draft, save it as a draft before returning
		// the working copy. We do this to centralize all of the logic on state transitions
		// of messages into the draft folder. In particular, there is a race condition
		// in which an SMS or MMS message could arrive while the user is in the middle of
		// composing a message to the same recipient. Android's SMS/MMS provider will
		// ensure that only one thread exists for that recipient. If the draft doesn't get
		// saved until later (say when the activity is paused), then the new message that
		// just arrived could get merged into the thread and then, when the user attempts
		// to save the message it would appear that it changed underneath them (since it
		// now contains messages that weren't included when they started composing). It's
		// unlikely this would happen very often, but the experience would be confusing.
		// By saving it as soon as it's loaded, we'll move the draft out of a shared
		// folder into a unique thread. New messages that arrive for that same recipient
		// will not get merged in.
		if (!uri.toString().startsWith(Telephony.Mms.Draft.CONTENT_URI.toString())) {
			PduPersister p = PduPersister.getPduPersister(activity.getActivity());
			if (Log.isLoggable("Mms:app", Log.VERBOSE)) {
				LogTag.debug("load: moving %s to drafts", uri);
			}
			try {
				uri = p.move(uri, Telephony.Mms.Draft.CONTENT_URI);
			} catch (MmsException e) {
				LogTag.error("Can't move %s to drafts", uri);
				return null;
			}
		}

		TFWorkingMessage msg = new TFWorkingMessage(activity);
		if (!msg.loadFromUri(uri)) {
			msg = null;
		}
		return msg;
	}
}
