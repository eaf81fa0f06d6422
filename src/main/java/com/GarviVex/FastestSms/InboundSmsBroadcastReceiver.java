package com.GarviVex.FastestSms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.flurry.android.FlurryAgent;

public class InboundSmsBroadcastReceiver extends BroadcastReceiver
{
	String 	DEBUG_TAG	=	InboundSmsBroadcastReceiver.class.getSimpleName();

	/*
	 * Hands the sender and text of an incoming SMS to ProcessMessagesService. The default SMS app
	 * gets SMS_DELIVER and stores the message; SMS_RECEIVED is taken only before KitKat, where
	 * SMS_DELIVER does not exist (later the system stores it for the other apps).
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)
				|| (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT))
		{
			try
			{
				FlurryAgent.logEvent("Conversation RECEIVED_SMS");
				// A long text comes as several parts of one sender.
				SmsMessage[] parts;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
				else {
					Object[] pdus = (Object[]) intent.getExtras().get("pdus");
					parts = new SmsMessage[pdus.length];
					for (int p = 0; p < pdus.length; p++)
						parts[p] = SmsMessage.createFromPdu((byte[]) pdus[p]);
				}
				StringBuilder body = new StringBuilder();
				for (SmsMessage part : parts)
					body.append(part.getDisplayMessageBody());
				Intent i = new Intent(context, ProcessMessagesService.class);
				i.setAction(ProcessMessagesService.RECEIVER_ACTION_SMS);
				i.putExtra("address", parts[0].getDisplayOriginatingAddress());
				i.putExtra("message", body.toString());
				context.startService(i);
			}
			catch(Exception e)
			{
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}
	}
}
