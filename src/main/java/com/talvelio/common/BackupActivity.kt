package com.talvelio.common

import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.manage.DatabaseManager
import com.manage.DatabaseManager.Errors
import com.manage.DatabaseManager.MessageType
import com.talvelio.common.util.ZActivity
import java.text.DateFormat
import java.util.Date

/**
 * Backup manager: uploads the databases as a backup, shows the date of the last one and restores
 * it. With the extra onlyRestore (after log-in, from LauncherActivity) only the restore is offered,
 * and the screen returns to the launcher once the backup is restored.
 */
class BackupActivity : ZActivity() {
    private lateinit var date: TextView
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var backup: Button
    private lateinit var restore: Button
    private var onlyRestore = false
    private var lastBackup = 0L

    // The handler keeps only a weak reference to this function, so the activity holds it.
    private val OnMessage: (Message?) -> Unit = OnMessage@{ msg ->
        if (msg == null || isFinishing) return@OnMessage
        // The check above drops messages once the screen is finishing, because its views may be
        // gone by then.
        when (msg.what) {
            MessageType.BACKUP_DATE.ordinal -> {
                // A null time means the request failed; arg1 tells a connection error from a bad
                // answer.
                val time = msg.obj as Long?
                if (time != null) ShowDate(time)
                else date.setText(if (msg.arg1 == Errors.SERVER_CONNECTION.ordinal) R.string.noServerConnection else R.string.serverBadResponse)
            }
            MessageType.BACKUP_PROGRESS.ordinal, MessageType.RESTORE_PROGRESS.ordinal -> {
                // max is set before progress because ProgressBar clamps progress to the current
                // max. arg1 is the count done and arg2 the total; an Int obj is a string resource
                // for the status.
                progress.max = msg.arg2
                progress.progress = msg.arg1
                (msg.obj as? Int)?.let { status.setText(it) }
            }
            MessageType.BACKUP.ordinal -> {
                SetBusy(false)
                // A null time means the backup failed; arg1 picks the connection error text.
                val time = msg.obj as Long?
                if (time != null) ShowDate(time)
                status.setText(if (time != null) R.string.backup_done else if (msg.arg1 == Errors.SERVER_CONNECTION.ordinal) R.string.noServerConnection else R.string.backup_failed)
            }
            MessageType.RESTORE.ordinal -> {
                if (msg.obj == true) {
                    // The restored files wait under their backup names until the databases open again
                    DatabaseManager.OpenDatabases(true)
                    DatabaseManager.CacheWPsIfDidnt()
                    status.setText(R.string.restore_done)
                    progress.visibility = View.INVISIBLE
                    // After a successful restore only backup is enabled again, and restore stays
                    // disabled. In restore-only mode the screen closes.
                    if (onlyRestore) finish() else backup.isEnabled = true
                } else {
                    SetBusy(false)
                    // -1: the backup was made by a newer version of the app
                    status.setText(if (msg.arg1 == -1) R.string.dbVersionNewerThanApp else R.string.restore_failed)
                }
            }
        }
    }

    private val handler = ZActivity.Companion.WeakReferenceHandler(OnMessage)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.backup_activity)
        onlyRestore = intent.getBooleanExtra("onlyRestore", false)

        date = findViewById(R.id.date)
        status = findViewById(R.id.status)
        progress = findViewById(R.id.progress)
        backup = findViewById(R.id.backup)
        restore = findViewById(R.id.restore)
        if (onlyRestore) backup.visibility = View.GONE

        ScaleParams(R.id.root, S_PADDING)
        ScaleParams(date, S_PADDING or S_TEXT_SIZE)
        ScaleParams(status, S_PADDING or S_TEXT_SIZE)
        ScaleParams(backup, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(restore, S_MARGIN or S_TEXT_SIZE)

        InitializeToolbar()
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.backup_manager)
        findViewById<ImageButton>(R.id.toolbar_left_button).setImageResource(R.drawable.ic_back)
        findViewById<View>(R.id.toolbar_right_button).visibility = View.GONE
        findViewById<View>(R.id.toolbar_left_button).setOnClickListener { onBackPressed() }

        DatabaseManager.GetLastBackup(handler)
    }

    // time in seconds; 0 when the user has no backup, and then there is nothing to restore
    private fun ShowDate(time: Long) {
        // time * 1000 turns the seconds into the milliseconds Date expects.
        date.text = if (time > 0) getString(R.string.last_backup, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(time * 1000)))
        else getString(R.string.no_backup)
        lastBackup = time
        restore.isEnabled = time > 0
    }

    private fun SetBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.INVISIBLE
        // The bar starts again from 0 on each run. Restore is enabled only when a backup is known.
        progress.progress = 0
        backup.isEnabled = !busy
        restore.isEnabled = !busy && lastBackup > 0
    }

    fun Backup(v: View) {
        SetBusy(true)
        status.setText(R.string.backup)
        DatabaseManager.UploadBackup(handler)
    }

    fun Restore(v: View) {
        SetBusy(true)
        status.setText(R.string.restore)
        DatabaseManager.DownloadBackup(handler)
    }
}
