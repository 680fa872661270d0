/*
 * Downloads resource files through a single shared Fetch instance, writing each one to a "temp_"
 * file beside its target and renaming it to the final path when Fetch reports completion.
 * Initialize must run before StartDownload, because StartDownload and the listener callbacks
 * dereference fetch with !!. Every request is tracked in the companion's URL-keyed map, which
 * StartDownload fills, the Fetch listener updates with status and progress, and the service
 * instance reads to build a foreground progress notification. Listener events and new downloads
 * call StartService, and the service refreshes the notification until nothing is queued or
 * downloading, then detaches and stops itself. Repeated errors on a mirrored URL in automatic mode
 * move all later URLs to the next mirror.
 */
package com.manage

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.webkit.URLUtil

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.exception.ELog
import com.exception.EelException
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func2
import com.tonyodev.fetch2core.FetchCoreUtils
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import com.talvelio.common.R
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.LazyMutable
import com.talvelio.common.util.ZApplication

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * The service holds no download state of its own; it only renders and refreshes a notification
 * from the companion's map.
 */
class DownloadManager : Service() {
    /**
     * Everything here is process-wide, shared by the callers that start downloads, the Fetch
     * listener and whichever service instance is running.
     */
    companion object {
        var fetch: Fetch? = null
        private var serviceStarted = false

        /**
         * Loaded once on first use; every mirror index below is a position in this array.
         */
        val resourceMirrors: Array<String> by lazy {
            ZApplication.appContext.resources.getStringArray(R.array.resourceMirrors)
        }

        /**
         * The first lambda clamps the stored index into range: a negative value maps to the last
         * mirror, and a value past the end maps to 0. The second lambda wraps an assigned value
         * the same way and persists it. With three mirrors, incrementing from 2 gives 3, which is
         * stored as 0.
         */
        var resourceMirrorIndex: Int by LazyMutable(
            {
                val latest = SettingsManager.userPreferences.getInt(
                    "resource_mirror_latest_index",
                    0
                )
                if (latest < 0) resourceMirrors.size - 1 else if (latest < resourceMirrors.size) latest else 0
            },
            { i -> (if (i < 0) resourceMirrors.size - 1 else if (i >= resourceMirrors.size) 0 else i)
                .also { SettingsManager.userPreferences.edit().putInt("resource_mirror_latest_index", it).apply() } }
        )
        /**
         * This counts consecutive errors toward a mirror switch. Because it starts at 1, the
         * second error triggers the first switch. After that it resets to 0, so each later switch
         * needs three more errors.
         */
        var resourceMirrorErrorIndex = 1

        /**
         * Calling this again while fetch is non-null does nothing. onError relies on that by
         * nulling fetch before it calls Initialize to build a fresh instance.
         */
        fun Initialize(context: Context) {
            if (fetch == null) {
                val okHttpClient = OkHttpClient.Builder()
                    .readTimeout(20, TimeUnit.SECONDS)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build()

                // At most 3 downloads run at once, progress is reported every 1000 ms, and each
                // download is retried automatically up to 2 times. Downloads are also retried when
                // the network comes back.
                val fetchConfiguration: FetchConfiguration =
                    FetchConfiguration.Builder(context)
                        .setDownloadConcurrentLimit(3)
                        .setHttpDownloader(OkHttpDownloader(okHttpClient, Downloader.FileDownloaderType.PARALLEL))
                        .setProgressReportingInterval(1000)
                        .enableRetryOnNetworkGain(true)
                        .setAutoRetryMaxAttempts(2)
                        .build()

                fetch = Fetch.Impl.getInstance(fetchConfiguration)

                fetch!!.addListener(object : FetchListener {
                    override fun onAdded(download: Download) {
                        ELog.Log("downloader onAdded ${download.url}")
                    }

                    // A cancelled entry is marked COMPLETED rather than ERROR. The notification
                    // then counts it as finished at 100%, and onDestroy prunes it.
                    override fun onCancelled(download: Download) {
                        ELog.Log("downloader onCancelled ${download.url}")
                        downloadManagerIds[download.url]?.downloadStatus =
                            DownloadStatus.COMPLETED
                    }

                    // The Fetch record is removed before the temp file is renamed, so a later
                    // StartDownload for this URL cannot find a stale COMPLETED record.
                    override fun onCompleted(download: Download) {
                        ELog.Log("downloader onCompleted ${download.url} ${download.status.name}")
                        val stat = downloadManagerIds[download.url]
                        fetch!!.remove(download.id)
                        stat?.downloadStatus =
                            DownloadStatus.COMPLETED
                        stat?.let { stat ->
                            val tmpFile = File(download.file)
                            val outFile = File(stat.filePath)
                            // The callback below receives the final path whether or not the rename
                            // succeeded; a failed rename is only logged.
                            if (!tmpFile.renameTo(outFile)) {
                                ELog.Log("reanaming failed ${download.file} to ${stat.filePath}")
                            }
                            stat.onFinish?.invoke(download.url, stat.filePath)
                        }
                        // This lets a running or recently stopped service redraw the notification
                        // with the finished entry. The flag inside StartService suppresses the
                        // call while the service is active.
                        StartService()
                    }

                    override fun onDeleted(download: Download) {
                        ELog.Log("downloader onDeleted ${download.url}")
                        downloadManagerIds[download.url]?.downloadStatus =
                            DownloadStatus.COMPLETED
                        StartService()
                    }

                    override fun onDownloadBlockUpdated(
                        download: Download,
                        downloadBlock: DownloadBlock,
                        totalBlocks: Int
                    ) {
                    }

                    // The failed entry is marked ERROR and dropped from Fetch, and its callback
                    // gets a null path to signal failure. If the cause is an IOException whose
                    // message matches ENODIR or "Not a directory" in any case, the whole Fetch
                    // instance and its temp directory are rebuilt.
                    override fun onError(download: Download, error: Error, throwable: Throwable?) {
                        ELog.Log("downloader failed ${download.file} url ${download.url} with reasons ${error.value}")
                        var shouldResetFetch = false
                        if (throwable != null) {
                            ELog.Log(EelException.GetErrorInfo(throwable))
                            if (throwable is IOException &&
                                throwable.message != null &&
                                throwable.message!!.contains("(?i)(ENODIR)|(Not a directory)".toRegex())
                            ) {
                                shouldResetFetch = true
                            }
                        }
                        downloadManagerIds[download.url]?.downloadStatus =
                            DownloadStatus.ERROR
                        StartService()
                        fetch!!.remove(download.id)
                        downloadManagerIds[download.url]?.onFinish?.invoke(download.url, null)
                        // The preference is stored as a string. "0" means automatic mirror
                        // selection, and toInt throws if the value is not numeric.
                        val serverMirrorIndex = SettingsManager.userPreferences.getString(
                            "pref_serverMirrors",
                            "0"
                        )!!
                            .toInt()
                        if (serverMirrorIndex == 0) {
                            //auto mirror mode
                            for (mirror in resourceMirrors) {
                                // The URL is matched against every mirror, so a URL containing two
                                // mirror strings counts twice toward the switch.
                                if (download.url.contains(mirror, true)) {
                                    resourceMirrorErrorIndex++
                                    if (resourceMirrorErrorIndex > 2) {
                                        //move to next mirror
                                        resourceMirrorIndex++
                                        resourceMirrorErrorIndex = 0
                                        ELog.Log(
                                            "*** multiple resource download errors. switching to mirror $resourceMirrorIndex " +
                                                    "${resourceMirrors[resourceMirrorIndex]}***"
                                        )
                                    }
                                }
                            }
                        }
                        // The rebuild comes last, after the failed download has been removed and
                        // its callback run on the old instance. close() and a fresh Initialize
                        // discard every queued request and listener registration that belonged to
                        // the old instance.
                        if (shouldResetFetch) {
                            fetch?.close()
                            fetch = null
                            val tempDirectory = FetchCoreUtils.getFileTempDir(ZApplication.appContext)
                            ELog.Log("removing fetch directory:  $tempDirectory")
                            FileManager.deleteRecursive(File(tempDirectory))
                            Initialize(ZApplication.appContext)
                        }
                    }

                    override fun onPaused(download: Download) {
                        ELog.Log("downloader onPaused ${download.url}")
                        downloadManagerIds[download.url]?.downloadStatus =
                            DownloadStatus.PAUSED
                    }

                    override fun onProgress(
                        download: Download,
                        etaInMilliSeconds: Long,
                        downloadedBytesPerSecond: Long
                    ) {
                        // The value is a percentage; for example, 512 of 2048 bytes gives 25.0. A
                        // total of zero or less, meaning an unknown length, reports 0 instead of
                        // dividing.
                        downloadManagerIds[download.url]?.progress =
                            if (download.total <= 0) 0f else download.downloaded * 100.0f / download.total
                    }

                    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
                        ELog.Log("downloader onQueued ${download.url} waiting $waitingOnNetwork")
                        downloadManagerIds[download.url]?.downloadStatus =
                            DownloadStatus.QUEUED
                    }

                    override fun onRemoved(download: Download) {
                        ELog.Log("downloader onRemoved ${download.url}")
                        downloadManagerIds[download.url]?.downloadStatus =
                            DownloadStatus.COMPLETED
                        StartService()
                    }

                    override fun onResumed(download: Download) {
                        ELog.Log("downloader onResumed ${download.url}")
                        downloadManagerIds[download.url]?.downloadStatus =
                            DownloadStatus.DOWNLOADING
                    }

                    override fun onStarted(
                        download: Download,
                        downloadBlocks: List<DownloadBlock>,
                        totalBlocks: Int
                    ) {
                        ELog.Log("downloader onStarted ${download.url}")
                        downloadManagerIds[download.url]?.downloadStatus =
                            DownloadStatus.DOWNLOADING
                    }

                    override fun onWaitingNetwork(download: Download) {
                        ELog.Log("downloader onWaitning network ${download.url}")
                        downloadManagerIds[download.url]?.downloadStatus =
                            DownloadStatus.QUEUED
                    }
                })
            }
        }

        /**
         * In automatic mode the rotating resourceMirrorIndex is used. Otherwise preference n picks
         * mirror n-1, so "2" selects resourceMirrors[1].
         */
        fun GetMirroredUrl(url: String): String {
            val serverMirrorIndex =
                SettingsManager.userPreferences.getString("pref_serverMirrors", "0")!!.toInt()
            val mirrorIndex = if (serverMirrorIndex == 0) resourceMirrorIndex else serverMirrorIndex - 1
            // For a full URL, the first mirror found in it is replaced, ignoring case, by the
            // selected mirror; a full URL containing no mirror is returned unchanged. Any other
            // string is treated as a relative path: "a/b.zip" becomes resourceMirrors[i] +
            // "a/b.zip".
            if (URLUtil.isValidUrl(url)) {
                for (mirror in resourceMirrors) {
                    if (url.contains(mirror, true)) {
                        return url.replace(mirror, resourceMirrors[mirrorIndex], true)
                    }
                }
                return url
            } else {
                return resourceMirrors[mirrorIndex] + url
            }
        }

        /**
         * The flag stops duplicate start requests while the service is running downloads; the
         * service clears it once it winds down (and onDestroy) so the next event can start it again.
         */
        fun StartService() {
            // The flag is set before the intent is sent, so a burst of listener events produces a
            // single start request.
            if (!serviceStarted) {
                serviceStarted = true
                val startDownloaderIntent = Intent(ZApplication.appContext, DownloadManager::class.java)
                // startForegroundService requires the service to call startForeground soon after
                // starting. onCreate and onStartCommand both do this.
                ContextCompat.startForegroundService(ZApplication.appContext, startDownloaderIntent)
            }
        }

        /**
         * Cancelled, deleted and removed downloads are all recorded as COMPLETED. Only onError
         * produces ERROR.
         */
        enum class DownloadStatus {
            QUEUED,
            PAUSED,
            DOWNLOADING,
            COMPLETED,
            ERROR
        }

        /**
         * Keyed by the request URL, so one URL has at most one tracked download; a second
         * StartDownload for the same URL reuses or reprioritises an active entry instead of
         * adding another.
         */
        internal val downloadManagerIds = HashMap<String, DownloadStat>()

        /**
         * request keeps the Fetch id used for later lookups, resume and removal. filePath is the
         * final destination, not the temp file that Fetch writes to. onFinish receives the URL and
         * either the final path or null on failure.
         */
        class DownloadStat(
            val request: Request,
            val filePath: String,
            var downloadStatus: DownloadStatus,
            var onFinish: ((String, String?) -> Unit)?,
            var progress: Float = 0f
        )

        /**
         * The method throws SDCardException when external storage is not mounted. It throws
         * RuntimeException when the storage location is neither EXTERNAL nor SD.
         */
        @Throws(ResourceManager.SDCardException::class)
        fun StartDownload(
            url: String,
            fileName: String,
            storageLocation: ResourceManager.Storage = ResourceManager.Storage.EXTERNAL,
            downloadPriority: Priority = Priority.NORMAL,
            onFinishCallback: ((String, String?) -> Unit)? = null
        ) {
            // CheckDownloadFeasibility returns true or throws, so this branch is always taken when
            // it returns.
            if (CheckDownloadFeasibility()) {
                // A finished, cancelled or failed entry has no Fetch record left, so it is queued afresh.
                downloadManagerIds[url]?.takeIf { it.downloadStatus != DownloadStatus.COMPLETED && it.downloadStatus != DownloadStatus.ERROR }?.let { stat ->
                    if (stat.request.priority == downloadPriority) {
                        // The newest callback replaces the earlier one, so only the latest caller
                        // is notified for this URL.
                        ELog.Log("Resource is already in downloads ${stat.request.url}")
                        stat.onFinish = onFinishCallback
                        // The lookup is asynchronous. The method returns right away, and the
                        // existing download's state is reconciled later inside call().
                        fetch!!.getDownload(stat.request.id, object : Func2<Download> {
                            override fun call(download: Download?) {
                                download?.let { downloader ->
                                    ELog.Log("Download status ${stat.request.url} ${downloader.status.name}")
                                    when (downloader.status) {
                                        Status.PAUSED -> {
                                            fetch!!.resume(stat.request.id)
                                        }
                                        // Cancelled and failed records are requeued under the same
                                        // id, keeping the stored DownloadStat and its paths.
                                        Status.CANCELLED,
                                        Status.FAILED -> {
                                            fetch!!.retry(stat.request.id)
                                        }
                                        // The caller hears of failure through a null path, and the
                                        // entry is dropped so that the next StartDownload creates
                                        // a new request.
                                        Status.DELETED,
                                        Status.REMOVED -> {
                                            onFinishCallback?.invoke(downloader.url, null)
                                            fetch!!.remove(stat.request.id)
                                            downloadManagerIds.remove(downloader.url)
                                        }
                                        Status.COMPLETED -> {
                                            onFinishCallback?.invoke(downloader.url, stat.filePath)
                                            downloadManagerIds.remove(downloader.url)
                                        }
                                        else -> {}
                                    }
                                }
                            }
                        })
                        return
                    } else {
                        // The existing request is re-enqueued with the new priority. This branch
                        // does not return, so execution continues below and also builds a fresh
                        // request that replaces this URL's map entry.
                        ELog.Log("Changing download priority to $downloadPriority - ${stat.request.url}")
                        stat.request.priority = downloadPriority
                        fetch!!.enqueue(stat.request)
                    }
                }
                val index: Int
                val storageFile: File
                // Index 0 is taken as the primary storage, so an empty result throws
                // IndexOutOfBounds.
                val storage = FileManager.getStorageDirectories(ZApplication.appContext)
                when (storageLocation) {
                    ResourceManager.Storage.EXTERNAL -> {
                        index = 0
                        storageFile = File(storage[index], fileName)
                    }
                    ResourceManager.Storage.SD -> {
                        //use device's secondary card, otherwise the main sdcard
                        if (storage.size > 1) {
                            index = 1
                            storageFile = File(storage[index], fileName)
                        } else {
                            index = 0
                            storageFile = File(storage[index], fileName)
                        }
                    }
                    else -> {
                        throw RuntimeException("file not found $fileName")
                    }
                }

                // A failed mkdirs is only logged. The download is still enqueued and fails later
                // through onError if the directory is missing.
                if (!storageFile.parentFile.exists()) {
                    //make the parent directories
                    if (!storageFile.parentFile.mkdirs()) {
                        ELog.Log("*** download parent directory creation failed ***")
                    }
                }

                // Fetch writes to this temp name, and onCompleted renames it to storageFile. For
                // example, "/x/res.pak" downloads as "/x/temp_res.pak".
                val tempFile = File(storageFile.parent, "temp_${storageFile.name}")
                // create a download by passing url and filePath

                val request = Request(url, tempFile.canonicalPath).apply {
                    priority = downloadPriority
                }
                // Writing the entry before enqueue ensures the listener finds it, even for events
                // that arrive immediately.
                downloadManagerIds[url] = DownloadStat(
                    request,
                    storageFile.canonicalPath,
                    DownloadStatus.QUEUED,
                    onFinishCallback,
                    0f
                )
                // enqueue the request
                fetch!!.enqueue(request)
                StartService()
            }
        }

        /**
         * The method never returns false; an unmounted external storage state is reported only by
         * throwing.
         */
        @Throws(ResourceManager.SDCardException::class)
        private fun CheckDownloadFeasibility(): Boolean {
            if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
                val errorMsg = "External storage not available or not writable"
                ELog.Log("***Resource manager error:***\n" + errorMsg + "\n")
                throw ResourceManager.SDCardException("SD card not available or not writable")
            }
            return true
        }

        /**
         * Paused, completed and failed entries count as not downloading.
         */
        fun IsDownloading(url: String): Boolean {
            if (url.isEmpty()) return false
            downloadManagerIds[url]?.let { stat ->
                return stat.downloadStatus == DownloadStatus.DOWNLOADING || stat.downloadStatus == DownloadStatus.QUEUED
            }
            return false
        }

        /**
         * The entry stays in the map marked COMPLETED. It is pruned when the service is destroyed,
         * and the next StartDownload for this URL queues it again.
         */
        fun CancelDownload(url: String) {
            downloadManagerIds[url]?.let { downloader ->
                downloader.downloadStatus = DownloadStatus.COMPLETED
                fetch?.let { fetch ->
                    fetch.remove(downloader.request.id)
                }
            }
        }

        /**
         * The method returns -1 for unknown, paused or finished URLs. Otherwise the percentage is
         * truncated, so 45.7 becomes 45.
         */
        fun GetDownloadProgress(url: String): Int {
            if (!IsDownloading(url)) return -1
            return downloadManagerIds[url]?.progress?.toInt() ?: -1
        }
    }

    /**
     * The handler posts to the looper of the thread that creates the service. Refresh and stop
     * callbacks therefore run there, not on Fetch's threads.
     */
    private val handler: Handler = Handler()
    private val refreshDelay: Long = 1500
    /**
     * The array order sets the order of counts in the notification text. Each string resource
     * takes the count as its format argument.
     */
    private val statMap = arrayOf(
        Pair(DownloadStatus.DOWNLOADING, R.string.downloading_noti),
        Pair(DownloadStatus.QUEUED, R.string.queued_noti),
        Pair(DownloadStatus.PAUSED, R.string.paused_noti),
        Pair(DownloadStatus.COMPLETED, R.string.completed_noti),
        Pair(DownloadStatus.ERROR, R.string.failed_noti)
    )

    private lateinit var notiBuilder: NotificationCompat.Builder

    override fun onCreate() {
        super.onCreate()
        ELog.Log("download service creating")
        notiBuilder =
            NotificationCompat.Builder(this, ZApplication.NOTIFICATION_CHANNEL_DOWNLOAD)
        notiBuilder
            .setSmallIcon(R.drawable.icon_notify)
            .setAutoCancel(false)
        // The service must enter the foreground immediately, because StartService launched it with
        // startForegroundService.
        startForeground(ZApplication.NOTIFICATION_ID_DOWNLOAD, notiBuilder.build())
        ManageDownloadNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
        ELog.Log("download service destroy")
        // The keys are copied first, because removing from a HashMap while iterating its own key
        // set throws ConcurrentModificationException.
        val keys = ArrayList(downloadManagerIds.keys)
        keys.forEach { key ->
            if (setOf(DownloadStatus.COMPLETED, DownloadStatus.ERROR)
                    .contains(downloadManagerIds[key]?.downloadStatus)
            ) {
                // Only finished entries are dropped. Queued, paused or downloading entries stay,
                // so a later service instance still shows them.
                downloadManagerIds.remove(key)
            }
        }
        // Clearing the flag lets the next listener event or StartDownload start a new service
        // instance.
        serviceStarted = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ELog.Log("download service onStartCommand")
        // each start request asks for the foreground again, which the winding-down service had left
        startForeground(ZApplication.NOTIFICATION_ID_DOWNLOAD, notiBuilder.build())
        ManageDownloadNotification()
        // If the system kills the service, it is not recreated; the next StartService call brings
        // it back.
        return START_NOT_STICKY
    }

    /**
     * Each call redraws the notification from the map and then schedules either its own next run
     * or the stop of the service.
     */
    fun ManageDownloadNotification() {
        if (downloadManagerIds.isNotEmpty()) {
            // Finished and failed entries count as 100. For example, one completed entry and one
            // at 40% give (100 + 40) / 2 = 70.
            val progress = downloadManagerIds.map {
                if (setOf(DownloadStatus.COMPLETED, DownloadStatus.ERROR).contains(it.value.downloadStatus)) {
                    100f
                } else {
                    it.value.progress
                }
            }.average()

            // For each status in statMap, a non-zero count becomes a localized phrase. The phrases
            // are joined with spaces, and the zero-count "downloading" text is the fallback when
            // none apply.
            val message = IntArray(statMap.size).mapIndexed { index, _ ->
                val filteredIds = downloadManagerIds
                    .filter {
                        it.value.downloadStatus == statMap[index].first
                    }
                val count = filteredIds.size
                if (count > 0) {
                    ZApplication.appLocaleContext.resources.getString(statMap[index].second, count)
                } else {
                    ""
                }
            }.filter { it.isNotEmpty() }.joinToString(" ").ifEmpty {
                ZApplication.appLocaleContext.resources.getString(R.string.downloading_noti, 0)
            }

            notiBuilder.setProgress(100, progress.toInt(), false)
            notiBuilder.setContentText(message)

            val remoteNotify = NotificationManagerCompat.from(this)
            remoteNotify.notify(ZApplication.NOTIFICATION_ID_DOWNLOAD, notiBuilder.build())
        }
        // Pending callbacks are cleared first, so repeated calls from onCreate and onStartCommand
        // leave at most one pending refresh or stop.
        handler.removeCallbacksAndMessages(null)
        // Refreshing continues every 1500 ms only while some entry is queued or downloading. A map
        // that holds only paused entries goes down the stop path.
        if (downloadManagerIds.isNotEmpty() &&
            downloadManagerIds.any { setOf(DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING).contains(it.value.downloadStatus) }
        ) {
            handler.postDelayed(object : Runnable {
                override fun run() {
                    ManageDownloadNotification()
                }
            }, refreshDelay)
        } else {
            // Detach keeps the final notification visible after the service leaves the foreground.
            // The delayed stopSelf gives a short window in which a new download's start command
            // can reschedule the refresh instead; the cleared flag lets StartService send it.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
            serviceStarted = false
            // A later onStartCommand clears this pending stop through removeCallbacksAndMessages
            // and starts refreshing again, keeping the service alive.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    stopSelf()
                }
            }, 3000)
        }
    }

    /**
     * The service only supports being started, so binding returns null.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
