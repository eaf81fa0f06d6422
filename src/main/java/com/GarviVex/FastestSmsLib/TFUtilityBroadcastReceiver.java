/*
 * Handles two broadcast actions, each checked on its own against the intent's action.
 * DELETE_LOG_FILE deletes the file named by LogObject.fileNameAndPath under external storage and
 * shows a toast, while RESTART_FRANKENSTEIN launches ConversationsMainActivity; any other action
 * does nothing.
 */
package com.GarviVex.FastestSmsLib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.GarviVex.FastestSms.sbTelephony.LogObject;

import java.io.File;

public class TFUtilityBroadcastReceiver extends BroadcastReceiver {
public static String DELETE_LOG_FILE = "delete_log_file";
public static String RESTART_FRANKENSTEIN = "com.GarviVex.FastestSmsLib.TFUtilityBroadcastReceiver.RESTART_FRANKENSTEIN";	
	@Override
	public void onReceive(Context context, Intent intent) {
		File f;
		if(DELETE_LOG_FILE.equals(intent.getAction())){
		   f = new File(Environment.getExternalStorageDirectory(),LogObject.fileNameAndPath);
		   boolean deleted = f.delete();
		   // The toast is shown whether or not the delete succeeded.
		   Toast myToast = Toast.makeText(context, "Log File Cleared", 1000);
		   myToast.show();
		}
		
		if(RESTART_FRANKENSTEIN.equals(intent.getAction())){
		    Intent startConversationMain = new Intent(context,ConversationsMainActivity.class);
		    // A receiver's context is not an Activity, so starting an activity from it requires
		    // FLAG_ACTIVITY_NEW_TASK.
		    startConversationMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(startConversationMain);
		}
	    
	}
}
