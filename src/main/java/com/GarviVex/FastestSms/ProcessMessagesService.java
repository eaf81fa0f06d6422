/*
 * Handles one incoming SMS or MMS for each start intent. onCreate stores the content resolver and
 * application context in static fields and initialises the contact, download and rate helpers.
 * onStartCommand holds a screen-dim wake lock while addMessage branches on the intent action. For
 * the MMS action, the PDU in the "data" extra is parsed, persisted to the MMS inbox and handed to
 * TransactionService. For the SMS action, the sender's conversation is looked up and the message
 * is inserted on a background thread, which then notifies observers and updates the new-message
 * notification. Each start command overwrites mIntent, mAddress, mMessage and mConversation.
 */
package com.GarviVex.FastestSms;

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
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.GarviVex.FastestSms.sbTelephony.AddressUtils;
import com.GarviVex.FastestSms.sbTelephony.Contact;
import com.GarviVex.FastestSms.sbTelephony.ContactList;
import com.GarviVex.FastestSms.sbTelephony.ContactsHelper;
import com.GarviVex.FastestSms.sbTelephony.Conversation;
import com.GarviVex.FastestSms.sbTelephony.DownloadManager;
import com.GarviVex.FastestSms.sbTelephony.GenericPdu;
import com.GarviVex.FastestSms.sbTelephony.MessageUtils;
import com.GarviVex.FastestSms.sbTelephony.MessagingNotification;
import com.GarviVex.FastestSms.sbTelephony.PduParser;
import com.GarviVex.FastestSms.sbTelephony.PduPersister;
import com.GarviVex.FastestSms.sbTelephony.RateController;
import com.GarviVex.FastestSms.sbTelephony.SharedPreferencesManager;
import com.GarviVex.FastestSms.sbTelephony.Telephony;
import com.GarviVex.FastestSms.sbTelephony.TransactionService;
import com.GarviVex.FastestSms.sbTelephony.TransactionSettings;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProcessMessagesService extends Service 
{	
	private static final boolean LOCAL_LOGV 			= false;
	private static final boolean DEBUG 					= false;
	private static String DEBUG_TAG						= ProcessMessagesService.class.getSimpleName();
	
	/**
	 * Static and replaced with a fresh random value at the start of every addMessage call, so it
	 * always belongs to the most recent message.
	 */
	public static UUID mUUID;
	/**
	 * Intent actions compared against the start intent's action in addMessage; any other action
	 * inserts nothing.
	 */
	public static String RECEIVER_ACTION_SMS			= "msg_smsreceived";
	public static String RECEIVER_ACTION_MMS			= "msg_mmsreceived";
	ProcessAsyncQueryHandler 	 mHandler;	
	
	/**
	 * Static so the SMS insert thread can use them without holding a reference to a particular
	 * start command; they stay null until onCreate runs.
	 */
	static Context mApplicationContext					= null;
	static ContentResolver 		 mContentResolver		= null;
	private String 				 mIntentAction;
	String 						 mAddress;
	String 						 mMessage;
	Conversation 				 mConversation;
	private Intent				 mIntent;
	ExecutorService 			 mExecPool;
	
	public void onCreate() 
	{
		super.onCreate();

		mContentResolver		= getContentResolver();
		mApplicationContext		= getApplicationContext();
		mHandler				= new ProcessAsyncQueryHandler(mContentResolver);
		mExecPool 				= Executors.newCachedThreadPool();
		
		Contact.init(mApplicationContext);
		DownloadManager.init(mApplicationContext);
		RateController.init(mApplicationContext);
	}
	
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		super.onStartCommand(intent, flags, startId);
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The lock is acquired only around addMessage. The SMS insert thread started inside it
			// may still be running after the release.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tf_incomming_message_tag");
			wl.acquire();

        	mIntent = intent;
    		addMessage();
    		
    		wl.release();
        } catch (Exception objException) {
			TFLogger.logEvent(DEBUG_TAG, objException);
		}
		// START_NOT_STICKY means the system does not restart the service with a null intent if it
		// is killed, so an interrupted message is not retried here.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returning null refuses binding, so the service can only be started with an intent.
		return null;
	}
	
	/**
	 * String literals are interned, so every call locks the same object and cancellations run one
	 * at a time.
	 */
	public static void clearNewMessageIndicator(Context c)
	{
		synchronized ("CLEAR_NEW_MESSAGE")
		{
			NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
	        notificationManager.cancel(MessagingNotification.NOTIFICATION_ID);
		}
	}
	
	/**
	 * A null intent does nothing. An action that is neither SMS nor MMS still looks up the
	 * sender's contact and conversation but stores no message. Exceptions are logged and not
	 * rethrown.
	 */
	public void addMessage() 	
	{
		try {
			long startTime = System.currentTimeMillis();
			
			mUUID 							= UUID.randomUUID();
	
	    	if (mIntent != null)
	    	{
	    		mIntentAction = mIntent.getAction();
	    		// The MMS branch skips the contact and conversation lookup because
	    		// processMmsMessage reads the sender from the PDU itself.
	    		if (RECEIVER_ACTION_MMS.equals(mIntentAction))
	    		{
	    	    	processMmsMessage("na");	    			
	    		}
	    		else {
	    	    	// Both extras come back null when the sender of the intent did not set them.
	    	    	mAddress 	= mIntent.getStringExtra("address");
	    	    	mMessage 	= mIntent.getStringExtra("message");
	    	    	Log.d("TIMER:addMessage():Intent.getAction","Exectution: " + (System.currentTimeMillis()-startTime));
	    	    	// build the recipient list from the sender's address
	    	    	ContactList recipients 	= new ContactList();
	    	    	Contact contact 		= Contact.get(mAddress, true); 
	    			recipients.add(contact);
	    			Log.d("TIMER:addMessage():Contact","Exectution: " + (System.currentTimeMillis()-startTime));
	    			TFLogger.logEvent(DEBUG_TAG,"ProcessMessageService:addMessage: recipients-> " + recipients.toString());
	
	        		// get the converstion
	        		mConversation	= Conversation.get(mApplicationContext, recipients, true);
	        		// The numeric thread id is passed as a string because the insert helper takes
	        		// it in that form.
	        		String threadId	= String.valueOf(mConversation.getThreadId()); 
	        		Log.d("TIMER:addMessage():Conversation.get","Exectution: " + (System.currentTimeMillis()-startTime));
	        		if (RECEIVER_ACTION_SMS.equals(mIntentAction))
	            	{
	            		processSmsMessage(threadId);
	            	}
	    		}
	    	}
		} catch (Exception objException) {
			TFLogger.logEvent(DEBUG_TAG, objException);
		} 
	}
	
	/**
	 * Returns as soon as the thread starts. Inside the thread the order is: insert the row, read
	 * it back, add the contact's display name, notify the SMS and conversation URIs, then update
	 * the notification and show the unlock activity.
	 */
	private void processSmsMessage(final String threadId) {
		try {
			// The insert runs on a new minimum-priority thread so onStartCommand does not wait for
			// it. Exceptions thrown inside run() are not caught by the surrounding try.
			// The next start command overwrites mMessage and mAddress, so the thread keeps copies.
			final String message = mMessage, address = mAddress;
			Thread t = new Thread(new Runnable() {
			    public void run() 
			    {
        			long startTime = System.currentTimeMillis();
        			// threadId, message and address are captured when the thread is created.
        			Uri insertedRow	= SmsDataManager.insertMessageIntoSmsDatabase
        								(mApplicationContext, message, address, threadId);
        			Log.d("TIMER:processSmsMessage():insertMessageIntoSmsDatabase()","Execution: " + (System.currentTimeMillis()-startTime));
        			// The inserted row is read back with all columns. A null cursor skips every
        			// notification step below.
        			Cursor c = mContentResolver.query(insertedRow, new String[] { "*" }, null, null, null); 	        				
        			if (c != null)
        			{
        				c.moveToFirst();
        				Log.d("TIMER:processSmsMessage():query()","Execution: " + (System.currentTimeMillis()-startTime));
        				HashMap<String,String>msgData = SmsDataManager.getSmsDataFromCursor(c);
        				Log.d("TIMER:processSmsMessage():getSmsDataFromCursor()","Execution: " + (System.currentTimeMillis()-startTime));
		        		String displayName = ContactsHelper.getContactNameByMobileNumber(mContentResolver, address);
		        		msgData.put("displayName",displayName);
		        		
		        		Log.d("TIMER:processSmsMessage():getContactNameByMobileNumber()","Execution: " + (System.currentTimeMillis()-startTime));
        				// Both URIs are notified so that observers of the SMS table and of the
        				// conversation list refresh.
        				getContentResolver().
                        notifyChange( Telephony.Sms.CONTENT_URI, null );
        				getContentResolver().
                        notifyChange( Uri.parse("content://mms-sms/conversations/") , null );
        				MessagingNotification.init(mApplicationContext);
        				MessagingNotification.blockingUpdateNewMessageIndicator(mApplicationContext, true, false);
        				MessagingNotification.showUnlockActivity(mApplicationContext, "Sms", address);
        				Log.d("TIMER:processSmsMessage():notifyChange()","Execution: " + (System.currentTimeMillis()-startTime));
	                    // The cursor is closed only after the notification calls, since msgData
	                    // was read from it above.
	                    c.close();
	                    Log.d("TIMER:addMessage():end","Exectution: " + (System.currentTimeMillis()-startTime));
        			}
		         }
		    });
		    // Minimum priority lets the insert yield to the main thread and other work.
		    t.setPriority(Thread.MIN_PRIORITY);
		    t.start();
			
		} catch (Exception objException) {
			TFLogger.logEvent(DEBUG_TAG, objException);
		} 
	}

	/**
	 * Adds nothing to AsyncQueryHandler beyond passing the resolver to the superclass.
	 */
	class ProcessAsyncQueryHandler extends AsyncQueryHandler 
	{        
        public ProcessAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }      
    }
	
	/**
	 * The PDU is parsed from the "data" byte array and its sender is compared with the local
	 * number, with separators stripped from both. A message whose sender matches the local number
	 * is not stored. Any parse or persist exception is caught and logged.
	 */
	public void processMmsMessage(String threadId) 
	{
        try {
        	byte[] msgByteArray  = mIntent.getByteArrayExtra("data");    	
        	new TransactionSettings(this, null);
        	
        	PduParser parser		= new PduParser(msgByteArray);
        	GenericPdu ind			= parser.parse();
            
            // Verify if the message was sent by the local number
            String address 			= ind.getFrom().getString();
            address = PhoneNumberUtils.stripSeparators(address);
            String localNumber 		= MessageUtils.getLocalNumber(this);
            localNumber = PhoneNumberUtils.stripSeparators(localNumber);

            // PhoneNumberUtils.compare is a loose match, so numbers that differ only in formatting
            // or a country prefix can still count as equal.
            if (!PhoneNumberUtils.compare(address, localNumber)) 
            {
	            // Store the PDU in the MMS inbox, then hand it to the TransactionService.
	            Uri uri = PduPersister.getPduPersister(this).persist(
	            														ind, 
	            														Telephony.Mms.Inbox.CONTENT_URI
	            													);
	            AddressUtils.getFrom(this, uri);
	            
	            // notification indication message type
	            int type			= GenericPdu.MESSAGE_TYPE_NOTIFICATION_IND;
	            // The type check comes after persist, so a PDU of another type is already stored
	            // in the inbox before it is logged as invalid.
	            if (ind != null && ind.getMessageType() == type) 
	            {
	            	Intent svc = new Intent(this, TransactionService.class);
	                // TransactionService receives the URI of the persisted row as a string, along
	                // with the notification transaction type.
	                svc.putExtra("uri", uri.toString());
	                svc.putExtra("type", TransactionService.NOTIFICATION_TRANSACTION);
	                startService(svc);
    	        	MessagingNotification.init(this.getApplicationContext());	                       	
    	        	MessagingNotification.blockingUpdateNewMessageIndicator(mApplicationContext, true, false);
    	        	MessagingNotification.showUnlockActivity(mApplicationContext, "Mms", address);
    	        	SharedPreferencesManager.getInstance(mApplicationContext);	                        	
	                // Notifying the MMS URI lets any observer of MMS content refresh.
	                getContentResolver().notifyChange(Telephony.Mms.CONTENT_URI, null);
	            }
	            else 
	            {
	                Log.e(DEBUG_TAG, "Invalid PUSH data.");
	            }
            }
        }catch (Exception objException) {
			TFLogger.logEvent(DEBUG_TAG, objException);
		} 
    }

		
}
