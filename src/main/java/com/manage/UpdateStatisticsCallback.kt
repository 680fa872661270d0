/*
 * Records one listening session. The floored time is added to the app's listen total in the
 * statistics, each listed part gets more listening time and a new last-visit time, and the handler
 * is notified. The same floored time is added to a study-since-backup total in preferences, and
 * UpdateStatisticsDone is posted on resultHandler once that total or the time since the last
 * backup passes a limit.
 */
package com.manage

import android.os.Handler
import com.database.PartVariableData
import com.database.StatisticsData

internal class UpdateStatisticsCallback(
    private val appNum: Int,
    private val etFloored: Int,
    private val partIDs: IntArray,
    private val listenedShare: Float,
    private val playerPos: Long,
    private val et: Float,
    private val handler: Handler?,
    private val resultHandler: Handler,
) :
    ((Int, Int, String?, Boolean?) -> Unit) -> Unit {
    override fun invoke(onProgress: (Int, Int, String?, Boolean?) -> Unit) {
        // When GetOrCreateStatistics returns null, the statistics step is skipped but the parts
        // below are still updated.
        val s = DatabaseManager.GetOrCreateStatistics()
        if (s != null) {
            // appNum is used both as a raw index and as an ordinal into AppStatisticsIndex, so it
            // must be within that enum's range.
            s.setListen(
                appNum,
                s.getListen(
                    StatisticsData.AppStatisticsIndex.values()[appNum]
                ) + etFloored
            )
            DatabaseManager.statisticsDatabase.UpdateStatistics(s)
        }
        var counter = 0
        for (id in partIDs) {
            var ps = DatabaseManager.partDatabase.GetPart(appNum, id)
            if (ps == null)
                ps = PartVariableData(id, 0f, 0, 0)
            // Only the last part gets listenedShare and the player position; every
            // earlier part gets et.
            if (counter++ == partIDs.size - 1) {
                ps.lstnTime += listenedShare
                // A negative playerPos leaves the stored position unchanged.
                if (playerPos >= 0)
                    ps.playerPos = playerPos
            } else
                ps.lstnTime += et
            ps.lastVisit = (System.currentTimeMillis() / 1000).toInt()
            DatabaseManager.partDatabase.UpdatePart(appNum, ps)
        }
        if (handler != null)
            DatabaseManager.SendMessage(
                handler,
                DatabaseManager.MessageType.UPDATE_STATISTICS,
                0
            )
        val studyTimeFromLastBackup =
            SettingsManager.appPreferences.getInt("studyTimeFromLastBackup", 0) +
                    etFloored
        SettingsManager.appPreferences.edit()
            .putInt("studyTimeFromLastBackup", studyTimeFromLastBackup)
            .commit()
        val epoch = System.currentTimeMillis() / 1000
        val lastBackupDate =
            SettingsManager.appPreferences.getLong("lastBackupDate", epoch)
        val secondsFromLastBackup = epoch - lastBackupDate
        // The study limit is the larger of one hour and the study goal; for example, a 1800-second
        // goal gives 3600, so 3700 seconds of study, or more than 12 hours since the last backup,
        // posts UpdateStatisticsDone.
        if (studyTimeFromLastBackup > Math.max(
                60 * 60,
                DatabaseManager.GetStudyDurationGoal()
            ) || secondsFromLastBackup > 12 * 60 * 60
        )
            resultHandler.post(UpdateStatisticsDone)
    }
}
