/*
 * Routes diagnostic messages to Android's debug log behind the shared static useLogger switch, and
 * opens and closes a Flurry analytics session around the app's run. start sets useFlurry from
 * isProduction, and stop ends a session only while useFlurry is true, so start should run first.
 * The exception overloads build on the plain one: the cursor variant first logs the exception,
 * then either notes a null cursor or dumps the cursor's column names. Every field is static, so
 * all callers share the same switches.
 */
package com.GarviVex.FastestSmsLib; import com.GarviVex.FastestSms.SmsDataManager;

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
	private static String FE_CAPTURE_COLUMNS = "flurry_event_capture_cursor_columns";
	public static boolean useFlurry = false;
	public static boolean useLogger = true;
	/**
	 * Centralized logging manager wrapping debug logging and Flurry sessions.
	 */
	public TFLogger() {
		super();
	}

	/**
	 * Also names a file in external storage after SmsDataManager.getNow() plus the .tfg extension;
	 * a time string T gives the file T.tfg.
	 */
	public static void start(Context ctx, boolean isProduction) {
		useFlurry = isProduction;
		if(useFlurry) {
			FlurryAgent.onStartSession(ctx, "YOUR_FLURRY_API_KEY");
		}
		String currentTime = SmsDataManager.getNow();
		tfLogFile = new File(Environment.getExternalStorageDirectory(),currentTime+logFileExtension);
	}
	
	public static void logEvent(String source,String description) {
		if(useLogger) {
			Log.d(source, description);
		}
	}

	public static void logEvent(String source,Exception ex) {
		String description = "*** UNKNOWN ***";
		// A null exception keeps the default text; otherwise the message is followed by the full
		// stack trace from Log.getStackTraceString.
		if(ex!=null)description=ex.getMessage()+" \nStack Dump: \n"+Log.getStackTraceString(ex);
		if(useLogger) {
			Log.d(source, description);
			LogObject o = new LogObject(source,"*LOG_EVENT*",description);
		}
	}

	public static void logEvent(String source,Exception ex,Cursor cursor) {
		logEvent(source,ex);
		// The null check must come first because LogCursorColumnHeaders calls moveToFirst on the
		// cursor and would throw on null.
		if(useLogger&&cursor==null) {
			Log.d(source, "Null cursor");
		} else if(useLogger) {
			LogCursorColumnHeaders(cursor);
		}
	}
	
	public static void logEvent(String source,String description,boolean timedEvent) {		
		if(useLogger)Log.d(source, description);
	}
	
	public static void logEvent(String source,String description,Map<String,String> params) {	
		if(useLogger)Log.d(source, description);
	}

	public static void logEvent(String source,String description,Map<String,String> params,boolean timedEvent) {	
		if(useLogger)Log.d(source, description);
	}

	public static void stop(Context ctx) {
		if(useFlurry)FlurryAgent.onEndSession(ctx);
	}
	
	/**
	 * Builds one line of column names, each prefixed by " | ", so columns _id and date give " |
	 * _id | date", logged under SmsDataManager's simple class name; it does not consult useLogger.
	 */
	public static void LogCursorColumnHeaders(Cursor cursor) {
		
		cursor.moveToFirst();
		String columns = "";
		
		for(int i =0;i<cursor.getColumnCount();i++ ) {
			
			columns += " | " + cursor.getColumnName(i);
			
		}
	
    	Log.d(SmsDataManager.class.getSimpleName(), columns);
	}
	
}
