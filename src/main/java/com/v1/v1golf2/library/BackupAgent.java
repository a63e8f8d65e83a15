package com.v1.v1golf2.library;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the app's default shared preferences file to the platform backup service.
 */
public class BackupAgent extends BackupAgentHelper {

    // A key to uniquely identify the set of backup data
    static final String PREFS_BACKUP_KEY = "mah_prefs";

    /**
     * No helper is added under this key, so only preferences are backed up.
     */
    static final String STORED_BACKUP_KEY = "mah_files";

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper =
                new SharedPreferencesBackupHelper(this,
                        getPackageName() + "_preferences");
        addHelper(PREFS_BACKUP_KEY, helper);
    }
}
