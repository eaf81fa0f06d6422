/*
 * A started service that takes an incoming-message intent, finds or creates the sender's
 * conversation thread, and stores the message. onStartCommand holds a wake lock around addMessage.
 * addMessage copies the intent extras into fields, resolves the Contact and Conversation, then
 * dispatches on the intent action to processSmsMessage or processMmsMessage. SMS storage runs on a
 * new minimum-priority thread. MMS storage, notification and optional auto-download run on the
 * calling thread. onCreate sets the static resolver and context and initializes Contact,
 * DownloadManager and RateController, so these are ready before any command is handled.
 */
package com.GarviVex.FastestSmsLib; import com.GarviVex.FastestSms.SmsDataManager; import com.GarviVex.FastestSms.MmsDataManager;

import android.app.NotificationManager;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.GarviVex.FastestSms.sbTelephony.Contact;
import com.GarviVex.FastestSms.sbTelephony.ContactList;
import com.GarviVex.FastestSms.sbTelephony.ContactsHelper;
import com.GarviVex.FastestSms.sbTelephony.Conversation;
import com.GarviVex.FastestSms.sbTelephony.DownloadManager;
import com.GarviVex.FastestSms.sbTelephony.GenericPdu;
import com.GarviVex.FastestSms.sbTelephony.MessagingNotification;
import com.GarviVex.FastestSms.sbTelephony.PduParser;
import com.GarviVex.FastestSms.sbTelephony.PersistentSharedPreferences;
import com.GarviVex.FastestSms.sbTelephony.RateController;
import com.GarviVex.FastestSms.sbTelephony.Telephony;
import com.GarviVex.FastestSms.sbTelephony.TransactionService;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProcessMessagesService extends Service {

	private final static boolean LOCAL_LOGV = false;
	private final static boolean DEBUG = false;
	private static String DEBUG_TAG = ProcessMessagesService.class.getSimpleName();
	/**
	 * addMessage compares the intent action against these two strings; any other action resolves
	 * the conversation but stores nothing.
	 */
	public static String RECEIVER_ACTION_SMS = "msg_smsreceived";
	public static String RECEIVER_ACTION_MMS = "msg_mmsreceived";
	/**
	 * Replaced with a fresh random UUID on every addMessage call.
	 */
	public static UUID mUUID;
	String mAddress, mMessage;
	private Intent mIntent;

	Conversation mConversation;
	private String mIntentAction;
	/**
	 * Assigned in onCreate. Being static, it is shared across instances and is read from the SMS
	 * worker thread.
	 */
	static ContentResolver mContentResolver;
	static Context mApplicationContext;
	ProcessAsyncQueryHandler mHandler;
	ExecutorService mExecPool;
	@Override
	public void onCreate() {
		super.onCreate();

		mContentResolver = getContentResolver();
		mApplicationContext = getApplicationContext();
		mHandler = new ProcessAsyncQueryHandler(mContentResolver);
		mExecPool = Executors.newCachedThreadPool();

		//Initialize Libs
		Contact.init(mApplicationContext);
		DownloadManager.init(mApplicationContext);
		RateController.init(mApplicationContext);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
		try {
	        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        // The lock is acquired and released within this call. SMS insertion continues on its
	        // own thread after addMessage returns, so that work runs outside the lock.
	        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tf_incomming_message_tag");
	        wl.acquire();
			mIntent = intent;
			addMessage();
			wl.release();
		} catch (Exception ex) {
			TFLogger.logEvent(DEBUG_TAG,ex);
		}
		// START_NOT_STICKY means the system does not restart the service after it is killed to
		// redeliver this intent. A null intent would still be tolerated, because addMessage checks
		// for it.
		return START_NOT_STICKY;
	}



	/**
	 * Clears the new message indicator
	 */
	public static void clearNewMessageIndicator(Context context) {
		// Locking on a string literal uses the interned instance, so any code that locks on the
		// same literal shares this lock.
		synchronized("CLEAR_NEW_MESSAGE") {
			NotificationManager nm = (NotificationManager)
			context.getSystemService(Context.NOTIFICATION_SERVICE);

			nm.cancel(MessagingNotification.NOTIFICATION_ID);
		}
	}

	/**
	 * Reads the incoming intent and stores the message in its conversation.
	 */
	public void addMessage() {

		try {
			long startTime = System.currentTimeMillis();
			mUUID = UUID.randomUUID();
			// With a null intent, nothing is read and no conversation is created.
			if (mIntent != null) {
				mAddress = mIntent.getStringExtra("address");
				mMessage = mIntent.getStringExtra("message");
				mIntentAction = mIntent.getAction();

				Log.d("TIMER:addMessage():Intent.getAction",
						"Exectution: " + (System.currentTimeMillis() - startTime));

				//get the Contact list
				ContactList recipients = new ContactList();
				Contact contact = Contact.get(mAddress,true);
				recipients.add(contact);

				Log.d("TIMER:addMessage():Contact",
						"Exectution: " + (System.currentTimeMillis() - startTime));

				TFLogger.logEvent(DEBUG_TAG,"ProcessMessageService:addMessage: recipients-> "+recipients.toString());

				// The thread id comes from the conversation for this single recipient. Both
				// processors receive it as a string.
				mConversation = Conversation.get(mApplicationContext, recipients, true);
				String threadId = String.valueOf(mConversation.getThreadId());

				Log.d("TIMER:addMessage():Conversation.get",
						"Exectution: " + (System.currentTimeMillis() - startTime));

				if (RECEIVER_ACTION_SMS.equals(mIntentAction)) {
					processSmsMessage(threadId);

				} else if ( RECEIVER_ACTION_MMS.equals(mIntentAction) ) {

					processMmsMessage(threadId);

				}
			}
		} catch (Exception ex) {
			TFLogger.logEvent(DEBUG_TAG,ex);
		}
	}


	private void processSmsMessage(final String threadId) {
		try {
            // Runs on a separate minimum-priority thread. threadId, the message and the address
            // are captured now, so a later start command overwriting the fields cannot change them.
            final String message = mMessage, address = mAddress;
            Thread t1 = new Thread(new Runnable() {
                public void run() {

                    long startTime = System.currentTimeMillis();
                    // The insert happens first, then the new row is read back by its returned URI.
                    Uri insertedRow = SmsDataManager.insertMessageIntoSmsDatabase(mApplicationContext, message, address, threadId);

                    Log.d("TIMER:processSmsMessage():insertMessageIntoSmsDatabase()",
                            "Execution: " + (System.currentTimeMillis() - startTime));

                    Cursor c = mContentResolver.query(insertedRow, new String[] { "*" }, null, null, null);
                    if (c != null) {
                        // The cursor comes from querying a single row's URI, so the first position
                        // is that inserted message.
                        c.moveToFirst();

                        Log.d("TIMER:processSmsMessage():query()",
                                "Execution: " + (System.currentTimeMillis() - startTime));

                        HashMap<String, String> msgData = SmsDataManager.getSmsDataFromCursor(c);

                        Log.d("TIMER:processSmsMessage():getSmsDataFromCursor()",
                                "Execution: " + (System.currentTimeMillis() - startTime));

                        String displayName = ContactsHelper.getContactNameByMobileNumber(mContentResolver, address);

                        msgData.put("displayName", displayName);

                        Log.d("TIMER:processSmsMessage():getContactNameByMobileNumber()",
                                "Execution: " + (System.currentTimeMillis() - startTime));

                        // Observers of the SMS table and of the conversations list are notified so
                        // their views refresh.
                        getContentResolver().notifyChange(Telephony.Sms.CONTENT_URI, null);
                        getContentResolver().notifyChange(Uri.parse("content://mms-sms/conversations/"),
                                null);

                        Log.d("TIMER:processSmsMessage():notifyChange()",
                                "Execution: " + (System.currentTimeMillis() - startTime));

                        c.close();

                        Log.d("TIMER:addMessage():end",
                                "Exectution: " + (System.currentTimeMillis() - startTime));
                    }
                }
            });
            // The thread runs at minimum priority and nothing joins it, so onStartCommand can
            // return before the insert finishes.
            t1.setPriority(Thread.MIN_PRIORITY);
            t1.start();
        } catch (Exception ex) {
            TFLogger.logEvent(DEBUG_TAG,ex);
        }
    }

	public void processMmsMessage(String threadId) {
		try {
			// The raw MMS PDU bytes are used twice: once for the database insert, and again by
			// PduParser below to get the sender address.
			byte[] msgByteArray = mIntent.getByteArrayExtra("data");
			Uri retUri = MmsDataManager.insertMessageIntoMmsDatabase(getApplicationContext(), msgByteArray);
			HashMap<String,String> msgData = MmsDataManager.getMmsFromUri(getApplicationContext(), retUri);
			// This is a wrapper for android class which extracts the address from the bytearray, and gives
			// direct methods to access it


			GenericPdu pdu = new PduParser(msgByteArray).parse();
			String address = pdu.getFrom().getString();
			msgData.put(MmsDataManager.ADDRESS, address);

			com.GarviVex.FastestSms.sbTelephony.MessagingNotification.init(getApplicationContext());
			// The new-message indicator is updated before the unlock activity is shown for this
			// sender.
			com.GarviVex.FastestSms.sbTelephony.MessagingNotification.blockingUpdateNewMessageIndicator(getApplicationContext(), true, false);
			com.GarviVex.FastestSms.sbTelephony.MessagingNotification.showUnlockActivity(ProcessMessagesService.this, "Mms", address);

			String displayName = ContactsHelper.getContactNameByMobileNumber(mContentResolver, address);
			msgData.put("displayName", displayName);

			PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(mApplicationContext);
			// When auto-download is on, the stored message's URI is handed to TransactionService
			// as a notification transaction.
			boolean autoDownloadState = DownloadManager.getAutoDownloadState(prefs);

			if(autoDownloadState){
				Intent it = new Intent(mApplicationContext, TransactionService.class);
				it.putExtra("uri", retUri.toString());
				it.putExtra("type", TransactionService.NOTIFICATION_TRANSACTION);
				mApplicationContext.startService(it);
			}

			// Observers of the MMS table are notified only after the insert, notification and any
			// download request have been issued.
			getContentResolver().notifyChange(Telephony.Mms.CONTENT_URI, null);

		} catch (Exception ex) {
			TFLogger.logEvent(DEBUG_TAG,ex);
		}

	}

	/**
	 * Adds no overrides to AsyncQueryHandler. One instance is built on the content resolver in
	 * onCreate.
	 */
	class ProcessAsyncQueryHandler extends AsyncQueryHandler {

		public ProcessAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}



	}
}
