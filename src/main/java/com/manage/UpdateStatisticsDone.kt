package com.manage

/**
 * Posted by UpdateStatisticsCallback when enough study time has gathered since the last backup:
 * the databases are backed up automatically.
 */
internal object UpdateStatisticsDone : Runnable {
    override fun run() {
        // No handler is passed, and initiatedAutomatically marks the backup as not started by the
        // user.
        DatabaseManager.UploadBackup(null, initiatedAutomatically = true)
    }
}
