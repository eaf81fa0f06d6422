package com.GarviVex.FastestSms.sbTelephony;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Telephony.TextBasedSmsColumns;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.GarviVex.FastestSms.MmsDataManager;
import com.GarviVex.FastestSms.UserInterface.ConversationFragment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The message being composed: its text, subject, recipients and conversation. The SMS draft of a
 * thread is kept in the SMS draft box (type 3); send() hands an SMS to each recipient through
 * SmsSingleRecipientSender.
 */
public class WorkingMessage {

	public interface MessageStatusListener {
		void onProtocolChanged(boolean mms);

		void onAttachmentChanged();

		void onPreMessageSent();

		void onMessageSent();

		void onMaxPendingMessagesReached();

		void onAttachmentError(int error);
	}

	static final Uri SMS_DRAFT_URI = Uri.parse("content://sms/draft");

	protected Context mContext;
	protected ContentResolver mContentResolver;
	protected MessageStatusListener mStatusListener;
	protected int mAttachmentType;
	protected CharSequence mText;
	protected CharSequence mSubject;
	protected Conversation mConversation;
	protected List<String> mWorkingRecipients;
	private boolean mDiscarded;

	protected WorkingMessage() {
	}

	protected WorkingMessage(Context context) {
		mContext = context;
		mContentResolver = context.getContentResolver();
	}

	protected WorkingMessage(ConversationFragment fragment) {
		this(fragment.getActivity());
		mStatusListener = fragment;
	}

	public Conversation getConversation() {
		return mConversation;
	}

	public void setConversation(Conversation conv) {
		mConversation = conv;
	}

	/**
	 * Takes the SMS draft of the thread as the text; false when the thread has none.
	 */
	public boolean loadFromConversation(Conversation conv) {
		mConversation = conv;
		long threadId = conv.getThreadId();
		if (threadId <= 0)
			return false;
		Cursor c = mContentResolver.query(SMS_DRAFT_URI, new String[] { "body" }, "thread_id=?",
				new String[] { String.valueOf(threadId) }, "date DESC");
		if (c == null)
			return false;
		try {
			if (!c.moveToFirst())
				return false;
			mText = c.getString(0) == null ? "" : c.getString(0);
			return true;
		} finally {
			c.close();
		}
	}

	/**
	 * Loads the text, subject and conversation of the stored MMS message at uri.
	 */
	public boolean loadFromUri(Uri uri) {
		Cursor c = mContentResolver.query(uri, new String[] { "_id", "thread_id", "sub" }, null, null, null);
		if (c == null)
			return false;
		try {
			if (!c.moveToFirst())
				return false;
			mConversation = Conversation.get(mContext, c.getLong(1), true);
			mSubject = c.getString(2);
			String text = MmsDataManager.getMmsText(mContentResolver, c.getString(0));
			mText = text == null ? "" : text;
			return true;
		} finally {
			c.close();
		}
	}

	public CharSequence getText() {
		return mText;
	}

	public void setText(CharSequence s) {
		mText = s;
	}

	public boolean hasText() {
		return mText != null && mText.toString().trim().length() > 0;
	}

	public void setSubject(CharSequence s, boolean notify) {
		mSubject = s;
	}

	public void setWorkingRecipients(List<String> numbers) {
		mWorkingRecipients = numbers;
	}

	/**
	 * Stores the text as the SMS draft of the conversation's thread, replacing the one there. An
	 * empty text only removes the old draft.
	 */
	public void saveDraft() {
		if (mConversation == null)
			return;
		if (hasAttachment()) {
			saveMmsDraft();
			return;
		}
		if (!hasText()) {
			if (mConversation.getThreadId() > 0)
				deleteSmsDraft(mConversation.getThreadId());
			mConversation.setDraftState(false);
			return;
		}
		long threadId = mConversation.ensureThreadId();
		deleteSmsDraft(threadId);
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		values.put("body", mText.toString());
		values.put("type", TextBasedSmsColumns.MESSAGE_TYPE_DRAFT);
		values.put("date", System.currentTimeMillis());
		mContentResolver.insert(SMS_DRAFT_URI, values);
		mConversation.setDraftState(true);
	}

	/**
	 * Drops the message: the draft of its thread is deleted.
	 */
	public void discard() {
		mDiscarded = true;
		if (mConversation != null && mConversation.getThreadId() > 0) {
			deleteSmsDraft(mConversation.getThreadId());
			deleteMmsDraft(mConversation.getThreadId());
		}
	}

	public void unDiscard() {
		mDiscarded = false;
	}

	public boolean isDiscarded() {
		return mDiscarded;
	}

	private void deleteSmsDraft(long threadId) {
		mContentResolver.delete(SMS_DRAFT_URI, "thread_id=?", new String[] { String.valueOf(threadId) });
	}

	/**
	 * Sends the message to the recipients of the conversation (or the working recipients when it
	 * has none). A text to one recipient goes out as an SMS; the listener hears onPreMessageSent
	 * first and onMessageSent once it is stored in the sent box.
	 */
	public void send() {
		String[] numbers = mConversation.getRecipients().getNumbers();
		if (numbers.length == 0 && mWorkingRecipients != null)
			numbers = mWorkingRecipients.toArray(new String[0]);
		if (hasAttachment() || numbers.length > 1) {
			sendMms(numbers);
			return;
		}
		if (mStatusListener != null)
			mStatusListener.onPreMessageSent();
		long threadId = mConversation.ensureThreadId();
		String msgText = mText.toString();
		deleteSmsDraft(threadId);
		for (String number : numbers)
			new SmsSingleRecipientSender(mContext, number, msgText, threadId).sendMessage();
		mConversation.setDraftState(false);
		if (mStatusListener != null)
			mStatusListener.onMessageSent();
	}

	public Uri mLastMediaUri;

	// setAttachment results, as ConversationFragment.checkAttachmentForError reads them
	public static final int OK = 0;
	public static final int UNKNOWN_ERROR = -1;
	public static final int MESSAGE_SIZE_EXCEEDED = -2;
	public static final int UNSUPPORTED_TYPE = -3;
	public static final int IMAGE_TOO_LARGE = -4;

	// attachment types
	public static final int TEXT = 0;
	public static final int IMAGE = 1;
	public static final int VIDEO = 2;

	static final Uri MMS_DRAFT_URI = Uri.parse("content://mms/drafts");
	static final Uri MMS_OUTBOX_URI = Uri.parse("content://mms/outbox");

	/** The picture and video types the bubbles show. */
	private static final String[] SUPPORTED_TYPES = { "image/jpeg", "image/jpg", "image/gif", "image/png",
			"image/bmp", "video/3gpp", "video/3gpp2", "video/h263", "video/mp4", "video/h264" };

	private final ArrayList<SlideModel> mSlideshow = new ArrayList<SlideModel>();

	public boolean hasAttachment() {
		return mAttachmentType > 0;
	}

	/**
	 * Attaches the picture (type 1) or video (type 2) at uri in place of the one there (append adds
	 * it as one more slide); type 0 removes the attachment. A picture over the carrier's size limit
	 * is scaled down and sent as JPEG. Returns OK, UNSUPPORTED_TYPE, MESSAGE_SIZE_EXCEEDED (a video
	 * over the limit), IMAGE_TOO_LARGE (a picture still over it when scaled down) or UNKNOWN_ERROR
	 * (unreadable); the listener hears onAttachmentChanged when it changed.
	 */
	public int setAttachment(int type, Uri uri, boolean append) {
		if (type == TEXT) {
			mSlideshow.clear();
			mLastMediaUri = null;
		} else {
			byte[] data = PduPersister.readBytes(mContentResolver, uri);
			if (data == null)
				return UNKNOWN_ERROR;
			String contentType;
			try {
				contentType = mContentResolver.getType(uri);
			} catch (RuntimeException e) {
				// a provider that cannot say; the picture's own header tells below
				contentType = null;
			}
			if (contentType == null && type == IMAGE) {
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
				contentType = bounds.outMimeType;
			}
			if (contentType == null || !contentType.startsWith(type == IMAGE ? "image/" : "video/")
					|| !Arrays.asList(SUPPORTED_TYPES).contains(contentType))
				return UNSUPPORTED_TYPE;
			Bitmap preview = null;
			if (type == IMAGE) {
				if (data.length > MmsConfig.getMaxMessageSize()) {
					data = resizeImage(data);
					contentType = "image/jpeg";
					if (data == null)
						return IMAGE_TOO_LARGE;
				}
				preview = decodeSampled(data, Math.max(LayoutManager.getWidth(), LayoutManager.getHeight()));
			} else if (data.length > MmsConfig.getMaxMessageSize()) {
				return MESSAGE_SIZE_EXCEEDED;
			}
			if (!append)
				mSlideshow.clear();
			mSlideshow.add(new SlideModel(new ImageModel(uri, contentType, data, preview), type == VIDEO));
			mLastMediaUri = uri;
		}
		mAttachmentType = type;
		if (mStatusListener != null)
			mStatusListener.onAttachmentChanged();
		return OK;
	}

	public List<SlideModel> getSlideshow() {
		return mSlideshow;
	}

	/** The MMS draft of the thread, with its attachment, replaces its SMS and MMS drafts. */
	private void saveMmsDraft() {
		long threadId = mConversation.ensureThreadId();
		deleteSmsDraft(threadId);
		deleteMmsDraft(threadId);
		try {
			PduPersister.getPduPersister(mContext).persist(makeSendReq(mConversation.getRecipients().getNumbers()),
					MMS_DRAFT_URI);
			mConversation.setDraftState(true);
		} catch (MmsException e) {
			Log.e("WorkingMessage", "MMS draft not saved", e);
		}
	}

	/**
	 * An attachment, or several recipients (a group message), make the message an MMS: it is
	 * stored in the MMS outbox and TransactionService posts it to the MMSC. Past the hourly limit
	 * the listener hears onMaxPendingMessagesReached and nothing is sent.
	 */
	private void sendMms(String[] numbers) {
		RateController rateController = RateController.getInstance();
		if (rateController != null && rateController.isLimitSurpassed()) {
			if (mStatusListener != null)
				mStatusListener.onMaxPendingMessagesReached();
			return;
		}
		if (mStatusListener != null)
			mStatusListener.onPreMessageSent();
		long threadId = mConversation.ensureThreadId();
		deleteSmsDraft(threadId);
		deleteMmsDraft(threadId);
		try {
			Uri uri = PduPersister.getPduPersister(mContext).persist(makeSendReq(numbers), MMS_OUTBOX_URI);
			Intent intent = new Intent(mContext, TransactionService.class);
			intent.putExtra("uri", uri.toString());
			intent.putExtra("type", TransactionService.SEND_TRANSACTION);
			mContext.startService(intent);
		} catch (MmsException e) {
			Log.e("WorkingMessage", "MMS not stored for sending", e);
		}
		mConversation.setDraftState(false);
		if (mStatusListener != null)
			mStatusListener.onMessageSent();
	}

	private void deleteMmsDraft(long threadId) {
		mContentResolver.delete(MMS_DRAFT_URI, "thread_id=?", new String[] { String.valueOf(threadId) });
	}

	/** The m-send-req of this message: the text as a text part, then each slide's media. */
	private GenericPdu makeSendReq(String[] numbers) {
		GenericPdu req = new GenericPdu(GenericPdu.MESSAGE_TYPE_SEND_REQ);
		req.setText(GenericPdu.TRANSACTION_ID, "T" + Long.toHexString(System.currentTimeMillis()));
		req.setLong(GenericPdu.DATE, System.currentTimeMillis() / 1000);
		req.setFrom(new EncodedStringValue(GenericPdu.INSERT_ADDRESS_TOKEN));
		for (String number : numbers) {
			String address = number.indexOf('@') >= 0 ? number : PhoneNumberUtils.stripSeparators(number);
			req.getAddresses(GenericPdu.TO).add(new EncodedStringValue(address));
		}
		if (mSubject != null && mSubject.length() > 0)
			req.setEncodedString(GenericPdu.SUBJECT, new EncodedStringValue(mSubject.toString()));
		if (hasText()) {
			GenericPdu.Part text = new GenericPdu.Part("text/plain",
					mText.toString().getBytes(StandardCharsets.UTF_8));
			text.charset = EncodedStringValue.UTF_8;
			text.contentLocation = "text_0.txt";
			req.getParts().add(text);
		}
		for (int i = 0; i < mSlideshow.size(); i++) {
			ImageModel media = mSlideshow.get(i).getImage();
			GenericPdu.Part part = new GenericPdu.Part(media.getContentType(), media.getData());
			String subtype = media.getContentType().substring(media.getContentType().indexOf('/') + 1);
			part.contentLocation = (mSlideshow.get(i).hasVideo() ? "video_" : "image_") + i + "." + subtype;
			req.getParts().add(part);
		}
		return req;
	}

	/** Halves the picture's size until its JPEG fits the carrier's limit; null when even 160 px does not. */
	private static byte[] resizeImage(byte[] data) {
		for (int size = 640; size >= 160; size /= 2) {
			Bitmap bitmap = decodeSampled(data, size);
			if (bitmap == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
			if (out.size() <= MmsConfig.getMaxMessageSize())
				return out.toByteArray();
		}
		return null;
	}

	/** The picture decoded at the smallest power-of-two step whose longer side is at most size. */
	private static Bitmap decodeSampled(byte[] data, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		while (size > 0 && Math.max(options.outWidth, options.outHeight) / sample > size)
			sample *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
