/*
 * Records one log entry at construction: the entry goes to logcat at debug level and is appended
 * as one timestamped line to a text file under external storage. File writes hold the class lock,
 * so lines from entries created on different threads do not interleave.
 */
package com.GarviVex.FastestSms.sbTelephony;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One log entry: constructing it writes the entry to logcat and appends it to the log file
 * (fileNameAndPath, relative to external storage).
 */
public class LogObject {

    /**
     * Public and mutable; each append builds the path again, so a change applies to entries
     * created afterwards.
     */
    public static String fileNameAndPath = "FastestSms/fastestsms_log.txt";

    public final String tag;
    public final String event;
    public final String message;
    public final long time;

    public LogObject(String tag, String event, String message) {
        this.tag = tag;
        this.event = event;
        this.message = message;
        this.time = System.currentTimeMillis();

        Log.d(tag, event + ": " + message);
        append();
    }

    private void append() {
        synchronized (LogObject.class) {
            FileWriter writer = null;
            try {
                File file = new File(Environment.getExternalStorageDirectory(), fileNameAndPath);
                File dir = file.getParentFile();
                // The mkdirs result is not checked; if the folder cannot be made, opening the
                // writer throws and the catch below logs it.
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                // True opens in append mode, so earlier entries stay in the file.
                writer = new FileWriter(file, true);
                String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
                writer.write(when + " " + tag + " " + event + " " + message + "\n");
            } catch (IOException e) {
                Log.e(tag, "Can't write the log file: " + e.getMessage());
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
