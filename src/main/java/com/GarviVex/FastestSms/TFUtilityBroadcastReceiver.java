/*
 * Handles two app-defined actions. DELETE_LOG_FILE removes the LogObject log file from external
 * storage and shows a toast, and RESTART_FRANKENSTEIN launches MainActivity. Other actions do
 * nothing.
 */
package com.GarviVex.FastestSms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.GarviVex.FastestSms.UserInterface.MainActivity;
import com.GarviVex.FastestSms.sbTelephony.LogObject;

import java.io.File;

public class TFUtilityBroadcastReceiver extends BroadcastReceiver {

    public static String RESTART_FRANKENSTEIN = "com.GarviVex.FastestSmsLib.TFUtilityBroadcastReceiver.RESTART_FRANKENSTEIN";
    public static String DELETE_LOG_FILE = "delete_log_file";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(DELETE_LOG_FILE.equals(intent.getAction())){
            File tfLogFile = new File(Environment.getExternalStorageDirectory(), LogObject.fileNameAndPath);
            // The result of delete is not checked, so the toast appears even when no file was
            // removed.
            tfLogFile.delete();

            Toast.makeText(context, "Log File Cleared", Toast.LENGTH_SHORT).show();

        }

        if (RESTART_FRANKENSTEIN.equals(intent.getAction())) {
            final Intent in = new Intent(context, MainActivity.class);
            // A receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(in);

        }
    }
}
