/*
 * Wraps one callback from DatabaseManager.submit for an executor thread. A task that modifies the
 * database is dropped once newerAppMayExists is set, and otherwise raises the update index before
 * running. Any Throwable is logged, not rethrown, and the task's progress entry is always removed.
 */
package com.manage

import com.exception.ELog
import com.exception.EelException

internal class DatabaseTask(

    private val willModifyDb: Boolean,
    private val task: String,
    private val id: Int,
    private val runnable: ((Int?, Int?, String?, Boolean?) -> Unit) -> Any?,
    private val onProgress: (Int?, Int?, String?, Boolean?) -> Unit

) : Runnable {

    override fun run() = invoke()

    operator fun invoke() {

        if (willModifyDb && DatabaseManager.newerAppMayExists) {
            ELog.Log("db task: $task halted $id")
            DatabaseManager.tasks.remove(id)
            return
        }

        var previousIndex = 0L
        // The index rises before the work, so an INFO query during the task already shows it; for
        // example, 12 becomes 13, and goes back to 12 if the task throws.
        if (willModifyDb) {
            previousIndex = SettingsManager.appPreferences.getLong(DatabaseManager.UPDATE_INDEX_KEY, 0L)
            SettingsManager.appPreferences.edit().putLong(DatabaseManager.UPDATE_INDEX_KEY, previousIndex + 1).commit()
        }

        try {

            runnable(onProgress)

        } catch (e: Throwable) {

            // roll the update index back, the task did not complete
            if (willModifyDb)
                SettingsManager.appPreferences.edit().putLong(DatabaseManager.UPDATE_INDEX_KEY, previousIndex).commit()

            ELog.Log("*** db task: $task failed $id ***")
            ELog.Log(EelException.GetErrorInfo(e))
        }

        DatabaseManager.tasks.remove(id)

        ELog.Log("db task: $task finished $id")
    }
}
