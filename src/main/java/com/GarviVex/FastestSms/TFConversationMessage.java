package com.GarviVex.FastestSms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.GarviVex.FastestSms.sbTelephony.AddressUtils;
import com.GarviVex.FastestSms.sbTelephony.Contact;
import com.GarviVex.FastestSms.sbTelephony.PduPersister;
import com.GarviVex.FastestSms.sbTelephony.Telephony;

import java.io.InputStream;
import java.util.ArrayList;

public class TFConversationMessage {
	
	/**
	 * parseMms sets this to SR_SENT or SR_RECEIVED.
	 */
	public int type;
	public String message;
	
	public static final int SR_RECEIVED = 1;

	/** sent message id */
	public static final int SR_SENT = 2;
	public static final String MESSAGE_TYPE_SMS = "sms";
	public static final String MESSAGE_TYPE_MMS = "mms";

	// raw message data
	public String body;

	public Uri messageUri;

	public String messageType;

	// the id of the content:// message
	public  Long id;

	public String thread_id;

	public Contact mThisMessageFrom;

	public Bitmap mMessageAvatar = null;

	/**
	 * Holds a copy of the message's address numbers; parseMms searches it for the
	 * insert-address-token to choose the direction.
	 */
	ArrayList<String> addressList;

	public  String httpAddressForDownload_mms;

	public  String mediaId_mms;
	public  String subject_mms;

	public ArrayList<ConversationMediaPart> mediaParts;

	public  String address;

	public  long date;
	public  String dowloadSize_mms;
	public  String downloadExpiry_mms;
	public boolean downloading;
	
	private Context mContext;

	private TFConversationMessage() {
	}

	public TFConversationMessage(Context context) {
		mContext = context;
	}
	
	/**
	 * Passes this message's id to MmsDataManager, so it relies on id having been set, as parseMms
	 * does.
	 */
	public Long getImagePartId(Context ctx){
		return MmsDataManager.getMmsPartId(ctx, id);
	}

	/**
	 * Returns the first part's non-empty imageId, or "" when no part has one or no parts were
	 * parsed; the value is the MMS id, not a part id.
	 */
	public String getImageId() {

		if(mediaParts != null) {
			for(ConversationMediaPart mediaPart : mediaParts) {
				//TODO - this can break if multiple image attachments
				if(mediaPart.imageId != null && !"".equals(mediaPart.imageId))
					return mediaPart.imageId;
			}
			return "";
		}
		return "";
	}

	/**
	 * With parsed parts, returns the first non-null part body, or "" if none. With mediaParts null
	 * it falls back to body, so a failed parseMms yields "Error".
	 */
	public String getTextString() {

		if(mediaParts != null) {
			for(ConversationMediaPart mediaPart : mediaParts) {
				//TODO - this can break if multiple text parts
				if(mediaPart.body != null)
					return mediaPart.body;
			}
			return "";
		}
		return body;
	}

	public void parseMms(ContentResolver cr, Long mmsId) throws Exception
	{
		Uri mmsUri = Uri.parse("content://mms");
		Cursor mmsCur = cr.query(mmsUri, new String[] { "*" }, "_id="+mmsId, null, null);
		// On a null or empty cursor only body is set; every other field keeps its earlier value
		// and mediaParts stays null.
		if (mmsCur == null) {
			body = "Error";
		}
		else if(!mmsCur.moveToFirst()) {
			body = "Error";
			mmsCur.close();
		}
   		else
   		{
   			messageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mmsId);

   			messageType  = MESSAGE_TYPE_MMS;
   			id = mmsId;

   			thread_id = mmsCur.getString(mmsCur.getColumnIndex("thread_id"));

   			AddressNumbers groupNumbers = MmsDataManager.getAddressNumber(cr, mmsId);

			PduPersister p = PduPersister.getPduPersister(mContext);
			p.load(messageUri);

			// The sender is resolved from the same message URI that was just loaded through the
			// persister.
			mThisMessageFrom = Contact.get(AddressUtils.getFrom(mContext,messageUri), false);

			// A photo is only read for a sender saved in contacts; otherwise mMessageAvatar keeps
			// its null default.
			if (mThisMessageFrom.existsInDatabase()) {
				Uri conMobileUri = mThisMessageFrom.getUri();

				InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(cr, conMobileUri);
				mMessageAvatar = BitmapFactory.decodeStream(in);
				if (in != null) in.close();
			}

			addressList = new ArrayList<String>(groupNumbers.numbers);

   			httpAddressForDownload_mms = mmsCur.getString(mmsCur.getColumnIndex("ct_l"));
   			downloadExpiry_mms = mmsCur.getString(mmsCur.getColumnIndex("exp"));
   			dowloadSize_mms = mmsCur.getString(mmsCur.getColumnIndex("m_size"));

   			subject_mms = mmsCur.getString(mmsCur.getColumnIndex("sub"));

   			// stored in seconds, kept in milliseconds
   			date = mmsCur.getLong(mmsCur.getColumnIndex("date"))*1000;

   			// the insert-address-token marks the message as sent by this device
   			if (addressList.contains("insert-address-token")){
   				type = SR_SENT;
   			}
   			else
			   type = SR_RECEIVED;

   			// The id as a string is the key for the part query and becomes each visual part's
   			// imageId.
   			mediaId_mms = String.valueOf(id);


   			mediaParts = parseMediaParts(cr, mediaId_mms);

	   		mmsCur.close();
   		}
	}


	/**
	 * Adds one ConversationMediaPart per row whose mid equals the given id, in cursor order. It
	 * returns an empty list when the query returns null.
	 */
	private ArrayList<ConversationMediaPart> parseMediaParts(ContentResolver cr, String mmsId) {
		ConversationMediaPart mcp;
		ArrayList<ConversationMediaPart> MediaParts = new ArrayList<ConversationMediaPart>();

		String selectionPart = "mid=" + mmsId;
		Uri uri = Uri.parse("content://mms/part");
		Cursor mmsCur = cr.query(uri, new String[]{"*"}, selectionPart, null, null);


		if(mmsCur != null) {
			while (mmsCur.moveToNext()) {
				String contType = mmsCur.getString(mmsCur.getColumnIndex("ct"));
				mcp = new ConversationMediaPart();

				if ("text/plain".equals(contType)) {
					String body;
					// A part with a _data path has its text read through MmsDataManager.getMmsText
					// for the whole message; otherwise the inline text column is used.
					String data = mmsCur.getString(mmsCur.getColumnIndex("_data"));
					if (data != null) {
						body = MmsDataManager.getMmsText(cr, mmsId);
					} else {
						body = mmsCur.getString(mmsCur.getColumnIndex("text"));
					}
					mcp.body = body;



				} else if ("image/jpeg".equals(contType) ||
						"image/bmp".equals(contType) ||
						"image/gif".equals(contType) ||
						"image/jpg".equals(contType) ||
						"image/png".equals(contType) ||
						"video/3gpp".equals(contType) ||
						"video/3gpp2".equals(contType) ||
						"video/h263".equals(contType) ||
						"video/mp4".equals(contType) ||
						"video/h264".equals(contType) ||
						"audio/vnd.qcelp".equals(contType)) {

					// Image, video and that audio type are all marked with the message id; other
					// types keep the "" default, which getImageId skips.
					mcp.imageId = mmsId;

				}
				// Every part is kept with its MIME type, including types matched by neither
				// branch.
				mcp.mimeType = contType;
				MediaParts.add(mcp);
			}
			mmsCur.close();
		}
		else
			System.gc();

		return MediaParts;
	}

	/**
	 * Inner class, so each part instance is bound to its enclosing message.
	 */
	public class ConversationMediaPart {

		public String mimeType;

		/**
		 * "" means no media here; getImageId treats "" and null alike.
		 */
		public String imageId = "";
		public String body;

		public boolean isLandscape = false;

	}
}
