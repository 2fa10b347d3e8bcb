/*
 * Registers the profile and config database files for key-value backup under one key when the
 * backup agent is created.
 */
package garmerio.vpn

import android.app.backup.BackupAgentHelper
import android.app.backup.FileBackupHelper

@Deprecated("Only used in API level < 23. For 6.0+, Auto Backup for Apps is used.")
class ConfigBackupHelper : BackupAgentHelper() {
    override fun onCreate() {
        // FileBackupHelper resolves names against the app's files directory, so the ../databases
        // prefix reaches the databases folder.
        addHelper("garmerio.vpn.database.profile", FileBackupHelper(this, "../databases/profile.db",
                "../databases/config.db"))
    }
}
