/*
 * Reads the SMS and MMS rows of one conversation thread from the telephony content providers and
 * merges them by date. Each row becomes a ConversationMessage, kept in a sorted map keyed by date.
 * loadMessagesArray drives the work: it walks a merged cursor, hands SMS rows to parseSms and MMS
 * rows to parseMms, and parseMms gathers attachments through parseMediaParts. The caller gets the
 * results through the task's doProgress twice, first with the newest messages and then with the
 * full thread. deleteMessage and the loader share that map, and both lock on it.
 */
package com.GarviVex.FastestSmsLib; import com.GarviVex.FastestSms.SortCursor; import com.GarviVex.FastestSms.MmsDataManager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

public class ConversationMessages {

	/**
	 * One part of an MMS. Text parts fill body, image and video parts put the owning message's id
	 * in imageId, and every part records its content type in mimeType.
	 */
	public class ConversationMediaPart {
		public String body;
		public String imageId;
		public String mimeType;
	}

	/**
	 * One row of the thread. For SMS, type is the provider's type column as read; for MMS it is
	 * SR_RECEIVED or SR_SENT. date is in milliseconds for both, and the _mms fields and mediaParts
	 * are set only for MMS rows.
	 */
	public class ConversationMessage {
		public String messageType;

		public static final String MESSAGE_TYPE_SMS = "sms";
		public static final String MESSAGE_TYPE_MMS = "mms";
		public static final int SR_RECEIVED = 1;
		public static final int SR_SENT = 2;
		public String address;
		public int type;
		public Long id;
		public long date;
		public String body;
		public String thread_id;
		public boolean downloading;
		public String message;

		public ArrayList<ConversationMediaPart> mediaParts;

		public String httpAddressForDownload_mms;
		public String downloadExpiry_mms;
		public String subject_mms;
		public String mediaId_mms;
		public String dowloadSize_mms;
	}

	static String DEBUG_TAG = ConversationMessages.class.getSimpleName();

	// TreeMap's sort the entries in ascending order based on the natural
	// ordering of the keys
	TreeMap<Long, ConversationMessage> mConversationListIds = new TreeMap<Long, ConversationMessage>();
	/**
	 * Keyed by date, so values() lists messages oldest first. Two messages with the same date
	 * share a key, and the later put replaces the earlier one.
	 */
	TreeMap<Long, ConversationMessage> mConversationListItems = new TreeMap<Long, ConversationMessage>();

	int prevTotalQueryCount = 0;

	/**
	 * Loads the SMS and MMS messages of a thread, first the newest ones as a
	 * quick batch, then all of them.
	 * 
	 * @param context
	 * @param cv
	 * @param theTask
	 * @param threadId
	 */
	public void loadMessagesArray(Context context, ContentResolver cv, ConversationActivity.MessagesAsyncTask theTask,
			String threadId) {
		// The lock is class-wide, so loads run one at a time across all instances. deleteMessage
		// does not take this lock; it and the load's changes and copies of mConversationListItems
		// lock the map itself.
		synchronized (ConversationMessage.class) {

			String selection = "thread_id=?";
			String[] selectionArgs = new String[] { String.valueOf(threadId) };

			Cursor mSmsCursor = null;
			Cursor mMmsCursor = null;
			SortCursor sortCursor;
			boolean lastPass = false;
			ConversationMessage newMessage;

			// start timer
			long startTime = System.currentTimeMillis();

			Uri mmsUri = null;
			Uri smsUri = null;

			mmsUri = Uri.parse("content://mms");
			smsUri = Uri.parse("content://sms");

			mSmsCursor = cv.query(smsUri, new String[] { "_id", "date", "type", "body" },
					selection, selectionArgs, "date ASC");

			mMmsCursor = cv.query(mmsUri, new String[] { "_id", "date" }, selection, selectionArgs, "date ASC");

			// Merged view over both tables, ordered on each table's date column.
			sortCursor = new SortCursor(new Cursor[] { mMmsCursor, mSmsCursor }, "date");

			int fastLoadConstant = 20;

			mConversationListIds.clear();
			synchronized (mConversationListItems) {
				mConversationListItems.clear();
			}
			// Stops one row before the last fastLoadConstant rows, so the first pass reads only
			// the newest ones. With 50 rows it moves to 29 and reads rows 30 to 49. With 5 rows,
			// max gives 0 and minus 1 gives -1, so all 5 are read. With no rows the loop never
			// runs and an empty list is published.
			sortCursor.moveToPosition(Math.max(0, sortCursor.getCount() - fastLoadConstant) - 1);

			while (sortCursor.moveToNext()) {

				Long recordId = sortCursor.getLong(sortCursor.getColumnIndexOrThrow("_id"));
				try {
					// MMS rows have no body column, so this throws for them
					sortCursor.getString(sortCursor.getColumnIndexOrThrow("body"));
					newMessage = parseSms(sortCursor, recordId);
					newMessage.messageType = ConversationMessage.MESSAGE_TYPE_SMS;
				} catch (Exception e) {
					// The merged cursor carries only _id and date for MMS, so parseMms queries the
					// row again by id. A failure inside parseSms, such as an unparsable date, also
					// lands here.
					newMessage = parseMms(cv, recordId);
					newMessage.messageType = ConversationMessage.MESSAGE_TYPE_MMS;

					// A missing or unreadable MMS row is skipped before it gets an id or enters
					// the map. As the newest row it still ends the first pass.
					if ("Error".equals(newMessage.body)) {
						if (sortCursor.isLast() && lastPass == false) {
							sortCursor.moveToPosition(-1);
							lastPass = true;
						}
						continue;
					}
				}

				// parseSms sets neither id nor thread, so both are filled here for either kind;
				// the thread_id read by parseMms is replaced by the requested one.
				newMessage.id = recordId;
				newMessage.thread_id = threadId;

				synchronized (mConversationListItems) {
					// On the second pass each message is put again under the same date, replacing
					// its first-pass copy, so the map ends with one entry per distinct date.
					mConversationListItems.put(newMessage.date, newMessage);
				}

				// after the newest messages, publish them and restart from the
				// beginning to load the whole thread
				if (sortCursor.isLast() && lastPass == false) {
					ArrayList<ConversationMessage> list;
					synchronized (mConversationListItems) {
						list = new ArrayList<ConversationMessage>(mConversationListItems.values());
					}
					// The copy is taken under the lock, so the map can keep changing while the
					// caller uses the list.
					theTask.doProgress(list);
					// Rewinds so the next moveToNext reads the first row; lastPass keeps this from
					// happening twice.
					sortCursor.moveToPosition(-1);
					lastPass = true;
					Log.d("TIMER" + DEBUG_TAG + ":loadMessagesArray():first elements finish():", " Exectution: "
							+ (System.currentTimeMillis() - startTime));

				}
			}

			Log.d("TIMER" + DEBUG_TAG + ":loadMessagesArray():while loop finish():", " Exectution: "
					+ (System.currentTimeMillis() - startTime));

			// complete update
			ArrayList<ConversationMessage> list;
			synchronized (mConversationListItems) {
				list = new ArrayList<ConversationMessage>(mConversationListItems.values());
			}
			// This second publish holds every loaded row of the thread.
			theTask.doProgress(list);

			// here we close all cursors
			if (mSmsCursor != null && !mSmsCursor.isClosed())
				mSmsCursor.close();
			if (mMmsCursor != null && !mMmsCursor.isClosed())
				mMmsCursor.close();
			if (!sortCursor.isClosed())
				sortCursor.close();

		}

	}

	/**
	 * The key is the message date in milliseconds, not its record id. Only the in-memory map
	 * changes, and cv is not used.
	 */
	public void deleteMessage(ContentResolver cv, Long key) {

		synchronized (mConversationListItems) {
			mConversationListItems.remove(key);
		}
	}

	private ConversationMessage parseMms(ContentResolver cv, Long recordId) {
		ConversationMessage retMessage = new ConversationMessage();

		Uri mmsUri = null;
		mmsUri = Uri.parse("content://mms");

		Cursor c = cv.query(mmsUri, new String[] { "*" }, "_id=" + recordId, null, null);

		// Both failure paths return a message whose body is "Error" and whose other fields are
		// unset; loadMessagesArray checks that marker and skips the row.
		if (c == null) {
			retMessage.body = "Error";
		} else if (!c.moveToFirst()) {
			retMessage.body = "Error";
			c.close();
		} else {

			retMessage.messageType = ConversationMessage.MESSAGE_TYPE_MMS;
			retMessage.id = recordId;

			retMessage.thread_id = c.getString(c.getColumnIndex("thread_id"));
			try {
				// The value is read and dropped; a failure is only logged.
				c.getString(c.getColumnIndex("date_sent"));
			} catch (Exception e) {
				Log.d(DEBUG_TAG, "date_sent column not found on this device.  Shouldn't be a problem.");
			}

			// The sender comes from MmsDataManager's address lookup for this message id, taking
			// its lastFrom value.
			retMessage.address = MmsDataManager.getAddressNumber(cv, recordId).lastFrom;
			retMessage.httpAddressForDownload_mms = c.getString(c.getColumnIndex("ct_l"));
			retMessage.downloadExpiry_mms = c.getString(c.getColumnIndex("exp"));
			retMessage.dowloadSize_mms = c.getString(c.getColumnIndex("m_size"));
			retMessage.subject_mms = c.getString(c.getColumnIndex("sub"));
			// MMS dates are stored in seconds and SMS dates in milliseconds. Scaling makes both
			// comparable as map keys, so 1,000 s becomes 1,000,000 ms.
			retMessage.date = c.getLong(c.getColumnIndex("date")) * 1000;
			// 1 is received and 2 is sent, like the SMS table.
			if (retMessage.address == null || retMessage.address.equals("insert-address-token")) {

				// A missing address or the literal placeholder token means no sender was recorded,
				// and the message is then counted as sent.
				retMessage.type = ConversationMessage.SR_SENT;
			} else {
				retMessage.type = ConversationMessage.SR_RECEIVED;

			}

			// The message id, as text, is the mid value that selects this message's parts.
			retMessage.mediaId_mms = String.valueOf(retMessage.id);
			retMessage.mediaParts = parseMediaParts(cv, retMessage.mediaId_mms);

			// clean up
			c.close();

		}
		return retMessage;

	}

	/**
	 * parse the sms row at the cursor's current position
	 * 
	 * @param c
	 * @param recordId
	 */
	private ConversationMessage parseSms(Cursor c, Long recordId) {
		ConversationMessage newMessage = new ConversationMessage();
		// The stored value is kept as is and is not mapped onto the SR_ constants.
		newMessage.type = c.getInt(c.getColumnIndex("type"));

		newMessage.body = c.getString(c.getColumnIndexOrThrow("body"));
		// The date is read as text and parsed, so a non-numeric value throws
		// NumberFormatException.
		newMessage.date = Long.parseLong(c.getString(c.getColumnIndexOrThrow("date")));
		return newMessage;
	}

	private ArrayList<ConversationMediaPart> parseMediaParts(ContentResolver cv, String mediaId) {
		ConversationMediaPart newPart;
		ArrayList<ConversationMediaPart> newParts = new ArrayList<ConversationMediaPart>();
		String body;

		// mid links each part row to its MMS message.
		String selectionPart = "mid=" + mediaId;
		Uri uri = Uri.parse("content://mms/part");

		Cursor cur = cv.query(uri, new String[] { "*" }, selectionPart, null, null);

		if (cur != null) {
			while (cur.moveToNext()) {
				newPart = new ConversationMediaPart();

				String partType = cur.getString(cur.getColumnIndex("ct"));

				if ("text/plain".equals(partType)) {
					// When _data is set, the text is fetched through MmsDataManager.getMmsText by
					// message id rather than part id. Otherwise it comes from the part's text
					// column.
					String data = cur.getString(cur.getColumnIndex("_data"));
					if (data != null) {
						body = MmsDataManager.getMmsText(cv, mediaId);
					} else {
						body = cur.getString(cur.getColumnIndex("text"));
					}
					newPart.body = body;
				} else if ("image/jpeg".equals(partType) || "image/bmp".equals(partType)
						|| "image/gif".equals(partType) || "image/jpg".equals(partType)
						|| "image/png".equals(partType) || "video/3gpp".equals(partType)
						|| "video/3gpp2".equals(partType) || "video/h263".equals(partType)
						|| "video/mp4".equals(partType) || "video/h264".equals(partType)) {

					newPart.imageId = mediaId;

				}
				// Every row is added, so parts of other types appear with only mimeType set.
				newPart.mimeType = partType;
				newParts.add(newPart);
			}
			cur.close();
			return newParts;
		} else {
			// the part query returned no cursor
			newPart = new ConversationMediaPart();
			// A null part cursor yields a one-element list holding this error text instead of an
			// empty list.
			newPart.body = "Error in message";
			newParts.add(newPart);
			System.gc();
			return newParts;

		}
	}

	/**
	 * Reads the other MMS columns.
	 */
	private void mmsColumns(Cursor c) {
		// Each value is read and dropped; nothing is stored or returned.
		c.getString(c.getColumnIndex("msg_box"));
		c.getString(c.getColumnIndex("read"));
		c.getString(c.getColumnIndex("m_id"));
		c.getString(c.getColumnIndex("sub"));
		c.getString(c.getColumnIndex("sub_cs"));
		c.getString(c.getColumnIndex("ct_t"));
		c.getString(c.getColumnIndex("m_cls"));
		c.getString(c.getColumnIndex("m_type"));
		c.getString(c.getColumnIndex("v"));
		c.getString(c.getColumnIndex("pri"));
		c.getString(c.getColumnIndex("rr"));
		c.getString(c.getColumnIndex("rpt_a"));
		c.getString(c.getColumnIndex("resp_st"));
		c.getString(c.getColumnIndex("st"));
		c.getString(c.getColumnIndex("tr_id"));
		c.getString(c.getColumnIndex("retr_st"));
		c.getString(c.getColumnIndex("retr_txt"));
		c.getString(c.getColumnIndex("retr_txt_cs"));
		c.getString(c.getColumnIndex("read_status"));
		c.getString(c.getColumnIndex("ct_cls"));
		c.getString(c.getColumnIndex("resp_txt"));
		c.getString(c.getColumnIndex("d_tm"));
		c.getString(c.getColumnIndex("d_rpt"));
		c.getString(c.getColumnIndex("locked"));
		c.getString(c.getColumnIndex("seen"));
	}
}
