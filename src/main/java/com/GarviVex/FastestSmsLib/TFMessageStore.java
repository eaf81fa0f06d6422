/*
 * Looks up messages in the Android SMS and MMS content providers through a caller-supplied
 * ContentResolver. getMessageType reports whether an id exists in the MMS table, and
 * getMostRecentMessageInfo compares the newest SMS and newest MMS of one thread to pick the later
 * one. Both methods are static synchronized, so calls through this class run one at a time on the
 * class lock.
 */
package com.GarviVex.FastestSmsLib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.GarviVex.FastestSms.sbTelephony.LogObject;

import java.util.HashMap;

public class TFMessageStore {
	public static String DEBUG_TAG = TFMessageStore.class.getName();
	private static Uri smsUri= Uri.parse("content://sms");
	private static Uri mmsUri= Uri.parse("content://mms");
	private static Uri conversationThreadsUri = Uri.parse("content://mms-sms/conversations/");

	/**
	 * Returns "mms" only when the MMS provider has a row with this _id; a null cursor or no match
	 * yields "sms", so an id found in neither table also comes back as "sms".
	 */
	public synchronized static String getMessageType(ContentResolver cr ,String messageId) {
		
		Cursor cur = cr.query(mmsUri,
			       new String[] {"_id"}, "_id=?", new String[] {String.valueOf(messageId)}, null);
		
		String retString = "sms";
		
		if(cur!=null) {
			if(cur.getCount()>0)retString="mms";
			
			cur.close();
		}
		
		return retString;
		
		
	}
	
	/**
	 * Returns a map with keys messageId, thread_id and type, or null when either query returns a
	 * null cursor or the thread has no messages in either table; toastContext is not read.
	 */
	public synchronized static HashMap<String,String> getMostRecentMessageInfo(ContentResolver cr ,Context toastContext,String thread_id) {
		HashMap<String,String> messageData=null;
		
		new LogObject(DEBUG_TAG,"getMostRecentMessageInfo","");
		
		try {
			// The pause runs before any query; an interruption is only printed and the method
			// carries on.
			Thread.sleep(250);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		String[] messageProjection = new String[] {"_id"
			    , "date"
			    ,"thread_id"
				};
		
		Uri mmsuri = Uri.parse("content://mms/");
		// Sorting by _id descending makes moveToFirst land on the highest id in each table, taken
		// as that table's newest message.
		Cursor mmsCursor = cr.query(mmsuri,messageProjection, "thread_id = ?", new String[] {String.valueOf(thread_id)}, "_id DESC");
		Uri smsuri = Uri.parse("content://sms/");
		Cursor smsCursor = cr.query(smsuri,messageProjection, "thread_id = ?", new String[] {String.valueOf(thread_id)}, "_id DESC");
		
		if(mmsCursor!=null&&smsCursor!=null) {	
			boolean mmsHasAnyRecords = (mmsCursor.moveToFirst()&&(mmsCursor.getCount()>0));
			boolean smsHasAnyRecords = (smsCursor.moveToFirst()&&(smsCursor.getCount()>0));
			
			// Proceeds when at least one of the two tables has a row for the thread.
			if(!(!smsHasAnyRecords&&!mmsHasAnyRecords)) {
				
				// The "0" default makes an empty table's time 0, so the table that has rows wins
				// the comparison below.
				String mmsDate = "0";
				String smsDate = "0";

            	if(mmsHasAnyRecords)mmsDate = mmsCursor.getString(mmsCursor.getColumnIndexOrThrow("date"));
            	if(smsHasAnyRecords)smsDate = smsCursor.getString(smsCursor.getColumnIndexOrThrow("date"));
	               
            	// MMS dates are stored in seconds, SMS dates in milliseconds
            	Long mmsT = Long.valueOf(mmsDate)*1000;
            	Long smsT = Long.valueOf(smsDate);
	               
            	int messageId = 0;
            	String threadId = "" ;
            	String messageType = "" ;
            	
            	messageData = new HashMap<String,String>();
            	
            	// Ties go to SMS. Example: an MMS date of 5 becomes 5000 ms, and an SMS date of
            	// 4999 ms is smaller, so the MMS is chosen.
            	if(mmsT > smsT) {
            		messageId = mmsCursor.getInt(mmsCursor.getColumnIndexOrThrow("_id"));
            		threadId = mmsCursor.getString(mmsCursor.getColumnIndexOrThrow("thread_id"));

            		messageType = "mms";
            	} else {
            		messageId = smsCursor.getInt(smsCursor.getColumnIndexOrThrow("_id"));
            		threadId = smsCursor.getString(smsCursor.getColumnIndexOrThrow("thread_id"));
            		messageType = "sms";
            	}
            	
            	messageData.put("messageId", String.valueOf(messageId));
            	messageData.put("thread_id", threadId);
            	messageData.put("type", messageType);
            	
            	if(!mmsCursor.isClosed())mmsCursor.close();
            	if(!smsCursor.isClosed())smsCursor.close();
           } else {
        	   if(!mmsCursor.isClosed())mmsCursor.close();
        	   if(!smsCursor.isClosed())smsCursor.close();
           }
         
		} else {
			if(mmsCursor!=null)mmsCursor.close();
			if(smsCursor!=null)smsCursor.close();
		}
		return messageData;
	}

}
