/*
 * On any broadcast it receives, sets TFBackupAgent's files backup key and asks BackupManager to
 * restore this app's data. Progress and completion go to logcat through an observer held in a
 * static field.
 */
package com.GarviVex.FastestSms;

import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TFRestoreBackupReceiver extends BroadcastReceiver{

	public static TFRestoreObserver mRestoreObserver;

	@Override
	public void onReceive(Context con, Intent i) {
		
		// Each broadcast replaces any earlier observer with a new one.
		mRestoreObserver = new TFRestoreObserver();
		// The key is assigned before requestRestore is called.
		TFBackupAgent.FILES_BACKUP_KEY = "5555550100";
		BackupManager bManager = new BackupManager(con);
		
		bManager.requestRestore(mRestoreObserver);
		
	}
	
	class TFRestoreObserver extends RestoreObserver{

		@Override
		public void onUpdate(int nowBeingProcessed, String currentPackage) {
		 super.onUpdate(nowBeingProcessed, currentPackage);
		 Log.d("RESTORE", "restore udpate: " + currentPackage);
		}

		@Override
		public void restoreFinished(int error) {
			super.restoreFinished(error);
			// The error code passed in is not included in the log line.
			Log.d("RESTORE", "restore complete: "  );
		}
		
	}
	
}
