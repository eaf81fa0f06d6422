/*
 * Runs a one-off cleanup on a background thread each time it is started: if the
 * delete-old-messages setting is on (off when unset) and a thread is over the Recycler limits, it
 * deletes old SMS, then old MMS, and stops itself.
 */
package com.GarviVex.FastestSms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.GarviVex.FastestSms.UserInterface.EditPreferencesActivity;
import com.GarviVex.FastestSms.sbTelephony.Recycler;
import com.GarviVex.FastestSms.sbTelephony.SharedPreferencesManager;

/**
 * Started by the conversation screens. Deletes the oldest messages of threads over the Recycler
 * limits when the "delete old messages" setting is on, on a low-priority thread, then stops.
 */
public class TFUtilityService extends Service {

	private static final String DEBUG_TAG = "TFUtilityService";

	Thread mDeleteOldMessagesThread;

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Each start builds a new thread, so the field holds only the latest one.
		mDeleteOldMessagesThread = new Thread() {
			@Override
			public void run() {
				try {
					boolean deleteOldMessages = SharedPreferencesManager.getInstance(TFUtilityService.this)
							.getBooleanComplex(EditPreferencesActivity.DELETE_OLD_MESSAGES, false);
					if (deleteOldMessages && Recycler.checkForThreadsOverLimit(TFUtilityService.this)) {
						Recycler.SmsRecycler smsRecycler = Recycler.getSmsRecycler();
						smsRecycler.deleteOldMessages(TFUtilityService.this);
						Recycler.MmsRecycler mmsRecycler = Recycler.getMmsRecycler();
						mmsRecycler.deleteOldMessages(TFUtilityService.this);
					}
				} catch (Exception error) {
					TFLogger.logEvent(DEBUG_TAG, error);
				}
				// Reached even after a failure; with its start id it stops the service only if no
				// later start arrived.
				stopSelf(startId);
			}
		};
		mDeleteOldMessagesThread.setPriority(Thread.MIN_PRIORITY);
		mDeleteOldMessagesThread.start();
		// If the process dies mid-cleanup, the service is not restarted.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
