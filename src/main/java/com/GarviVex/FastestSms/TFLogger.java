/*
 * Static logging front end. Each logEvent overload writes to logcat only while useLogger is true,
 * and the exception form also builds a LogObject holding the message and stack trace. start turns
 * on Flurry sessions when debugMode is true and names a log file on external storage from the
 * current time. stop ends the Flurry session only when start enabled it, so start and stop are
 * meant to be called as a pair.
 */
package com.GarviVex.FastestSms;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.GarviVex.FastestSms.sbTelephony.LogObject;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Map;

public class TFLogger {
	
	private static File tfLogFile;
	private static String logFileLocation = "/data/";
	private static String logFileExtension = ".tfg";
	public static boolean useFlurry = false;
	public static boolean useLogger = true;
	
	private static String FE_CAPTURE_COLUMNS = "flurry_event_capture_cursor_columns";
	
	public static void start(Context ctx, boolean debugMode){
		// useFlurry copies debugMode, which is what lets stop know whether a session was opened.
		useFlurry = debugMode;
		if(useFlurry){
			FlurryAgent.onStartSession(ctx, "YOUR_FLURRY_API_KEY");
		}
		
		//time to do file stuff
		String currentTime = SmsDataManager.getNow();
		
		tfLogFile = new File(Environment.getExternalStorageDirectory(), currentTime + logFileExtension);

	}

	public static void logEvent(String TAG, String errorMessage) {
		if(useLogger){
             Log.d(TAG, errorMessage);
          }
	}
	
	public static void logEvent(String TAG, Exception e)
	{
		// This text is logged when e is null, so the event still appears.
		String exceptionAsString = "*** UNKNOWN ***";
		
		if(e != null){
			exceptionAsString = e.getMessage() + " \n" +
	        		"Stack Dump: \n" + Log.getStackTraceString(e);
		}

		if(useLogger){
			
			Log.d(TAG, exceptionAsString);
			
			// The LogObject instance is not kept here.
			new LogObject(TAG, "*LOG_EVENT*", exceptionAsString);

		}
	}
	
	public static void logEvent(String TAG, Exception e, Cursor c){
		
		logEvent(TAG, e);
		
		// A null cursor gets a note instead of header logging, which would dereference it.
		if(useLogger && c == null){
			Log.d(TAG, "Null cursor");
		}
		else if(useLogger){
			LogCursorColumnHeaders(c);
		}
	}
	
	public static void logEvent(String TAG, String errorMessage, boolean startOrEnd){
		if(useLogger){
            Log.d(TAG, errorMessage);
         }
	}
	
	public static void logEvent(String TAG, String errorMessage, Map<String, String> parameters){
		if(useLogger){
            Log.d(TAG, errorMessage);
         }
	}
	
	public static void logEvent(String TAG, String errorMessage, Map<String, String> parameters, boolean startOrEnd){
		if(useLogger){
            Log.d(TAG, errorMessage);
         }
	}
	


	public static void stop(Context ctx){
		if(useFlurry){
			FlurryAgent.onEndSession(ctx);
		}
	}
	
	/**
	 * For columns a and b this logs " | a | b" under the SmsDataManager tag; it also moves the
	 * cursor to its first row.
	 */
	public static void LogCursorColumnHeaders(
			Cursor cursor) {
		cursor.moveToFirst();
		String logString = "";

		for (int i = 0; i < cursor.getColumnCount(); i++) {
			logString = logString + " | " + cursor.getColumnName(i);
		}
		Log.d(SmsDataManager.class.getSimpleName(), logString);
	}
}
