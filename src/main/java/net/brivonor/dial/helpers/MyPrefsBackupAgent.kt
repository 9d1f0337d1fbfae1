/*
 * Backup agent that passes backup and restore to BackupAgentHelper. It catches any exception from
 * either step and logs it at debug level instead of letting it reach the backup framework.
 */
package net.brivonor.dial.helpers

import android.app.backup.BackupAgentHelper
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.os.ParcelFileDescriptor
import com.jalrilin.ducommcore.utils.Lg

/**
 * Top-level in this package; the TAG members of AudioManagerHelper and MessageReceivedHelper take
 * precedence inside those objects.
 */
const val TAG = "MyPrefsBackupAgent"

class MyPrefsBackupAgent : BackupAgentHelper() {

    override fun onCreate() {
    }

    override fun onBackup(
            oldState: ParcelFileDescriptor,
            data: BackupDataOutput,
            newState: ParcelFileDescriptor
    ) {
        try {
            // A failure here is only logged, so the backup call still returns normally.
            super.onBackup(oldState, data, newState)
        } catch (e: Exception) {
            Lg.d(TAG, "Exception: $e")
        }

    }

    override fun onRestore(
            data: BackupDataInput,
            appVersionCode: Int,
            newState: ParcelFileDescriptor
    ) {
        try {
            super.onRestore(data, appVersionCode, newState)
        } catch (e: Exception) {
            Lg.d(TAG, "Exception: $e")
        }
    }

}
