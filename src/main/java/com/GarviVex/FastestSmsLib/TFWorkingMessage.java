/*
 * Builds an empty WorkingMessage with no attachment and empty text, bound to a
 * ConversationActivity that serves as both context and status listener. Instances come only from
 * createEmpty, which also initializes LayoutManager with the activity.
 */
package com.GarviVex.FastestSmsLib;

import com.GarviVex.FastestSms.sbTelephony.LayoutManager;
import com.GarviVex.FastestSms.sbTelephony.WorkingMessage;

public class TFWorkingMessage extends WorkingMessage {
	
	private TFWorkingMessage(ConversationActivity activity) {
		mContext = activity;
		mContentResolver = mContext.getContentResolver();
		mStatusListener = activity;
		mAttachmentType = 0;
		mText="";
		LayoutManager.init(activity);
	}
			
	public static TFWorkingMessage createEmpty(ConversationActivity activity){
	    return new TFWorkingMessage(activity);
	}

}
