package com.GarviVex.FastestSms;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the default shared preferences, where the settings and the values the app keeps for
 * itself (PersistentSharedPreferences) live, under FILES_BACKUP_KEY.
 */
public class TFBackupAgent extends BackupAgentHelper {

	// TFRestoreBackupReceiver sets this same value before it asks for a restore.
	public static String FILES_BACKUP_KEY = "5555550100";

	@Override
	public void onCreate() {
		addHelper(FILES_BACKUP_KEY, new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences"));
	}
}
