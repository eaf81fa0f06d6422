package com.GarviVex.FastestSms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class InboundMmsBroadcastReceiver extends BroadcastReceiver
{
	String 	DEBUG_TAG	=	InboundMmsBroadcastReceiver.class.getSimpleName();

	/*
	 * Handles WAP push (MMS) broadcasts: the push data is handed to
	 * ProcessMessagesService, then the broadcast is aborted.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Any other action falls through, leaving the broadcast untouched.
		if (intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED"))
		{
			try
			{
				FlurryAgent.logEvent("Conversation RECEIVED_MMS");
				byte[] pdu = intent.getByteArrayExtra("data");
				Intent i = new Intent(context, ProcessMessagesService.class);
				i.putExtra("data", pdu);	
				i.setAction(ProcessMessagesService.RECEIVER_ACTION_MMS);
				Log.d(DEBUG_TAG, "OnReceive:startService");
				context.startService(i);
				// Aborting keeps lower-priority receivers of this ordered broadcast from seeing
				// the push. The catch block does it too, so failures also stop the broadcast.
				this.abortBroadcast();
			}
			catch(Exception e)
			{
				TFLogger.logEvent(DEBUG_TAG, e);
				this.abortBroadcast();
				return;
			}	
			
		}

	}
}
