package com.GarviVex.FastestSms.sbTelephony;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony.TextBasedSmsColumns;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Sends one text to one recipient through SmsManager and stores it in the sent box of its thread
 * (type 2), or as failed (type 5) when SmsManager refuses it.
 */
public class SmsSingleRecipientSender {

	static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent");

	private final Context mContext;
	private final String mDest;
	private final String mMessageText;
	private final long mThreadId;

	public SmsSingleRecipientSender(Context context, String dest, String msgText, long threadId) {
		mContext = context;
		mDest = dest;
		mMessageText = msgText;
		mThreadId = threadId;
	}

	public Uri sendMessage() {
		int type = TextBasedSmsColumns.MESSAGE_TYPE_SENT;
		try {
			SmsManager smsManager = SmsManager.getDefault();
			// Up to 70 characters fit one SMS whatever the encoding; a longer text is divided.
			if (mMessageText.length() <= 70)
				smsManager.sendTextMessage(mDest, null, mMessageText, null, null);
			else {
				ArrayList<String> parts = smsManager.divideMessage(mMessageText);
				smsManager.sendMultipartTextMessage(mDest, null, parts, null, null);
			}
		} catch (Exception e) {
			LogTag.error("SmsSingleRecipientSender: sending to %s failed: %s", mDest, e);
			type = TextBasedSmsColumns.MESSAGE_TYPE_FAILED;
		}
		ContentValues values = new ContentValues();
		values.put("thread_id", mThreadId);
		values.put("address", mDest);
		values.put("body", mMessageText);
		values.put("date", System.currentTimeMillis());
		values.put("read", 1);
		values.put("seen", 1);
		values.put("type", type);
		return mContext.getContentResolver().insert(SMS_SENT_URI, values);
	}

	/**
	 * The signature the settings append on send (a space, then pref_conversation_signature) is
	 * taken off the end of the message.
	 */
	public static String removePromoSignature(Context context, String message) {
		String signature = SharedPreferencesManager.getInstance(context).getString("pref_conversation_signature");
		if (message == null || signature == null || "".equals(signature))
			return message;
		if (message.endsWith(" " + signature))
			return message.substring(0, message.length() - signature.length() - 1);
		return message;
	}
}
