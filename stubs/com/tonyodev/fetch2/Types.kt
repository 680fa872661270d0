// Stand-in for Fetch2's data types (not served): requests, their download records and the
// listener the queue reports to.
package com.tonyodev.fetch2

import android.content.Context
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Downloader

enum class Priority { LOW, NORMAL, HIGH }

/**
 * Lacks the library's ADDED status, so a new record goes straight from NONE to QUEUED.
 */
enum class Status { NONE, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED }

enum class Error(val value: Int) { UNKNOWN(-1), REQUEST_NOT_SUCCESSFUL(1), UNKNOWN_IO_ERROR(2) }

/** One url fetched into one file; the same url and file always give the same id. */
class Request(val url: String, val file: String) {
    val id = (url + file).hashCode()
    var priority = Priority.NORMAL
}

/** The queue's record of a request, updated by the transfer thread. */
class Download internal constructor(request: Request) {
    val id = request.id
    val url = request.url
    val file = request.file
    @Volatile var priority = request.priority
        internal set
    @Volatile var status = Status.NONE
        internal set
    @Volatile var downloaded = 0L
        internal set
    @Volatile var total = -1L
        internal set
    // bumped whenever the record is queued again or dropped, so a stale transfer stops
    @Volatile internal var token = 0
}

interface FetchListener {
    fun onAdded(download: Download)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onWaitingNetwork(download: Download)
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onCompleted(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onPaused(download: Download)
    fun onResumed(download: Download)
    fun onCancelled(download: Download)
    fun onRemoved(download: Download)
    fun onDeleted(download: Download)
}

class FetchConfiguration(
    val context: Context,
    val concurrentLimit: Int,
    val httpDownloader: Downloader,
    val progressReportingInterval: Long,
    val retryOnNetworkGain: Boolean,
    val autoRetryMaxAttempts: Int
) {
    class Builder(private val context: Context) {
        private var limit = 1
        private var downloader: Downloader? = null
        private var interval = 2000L
        private var retryOnNetworkGain = false
        private var retries = 0

        fun setDownloadConcurrentLimit(limit: Int) = apply { this.limit = limit }
        fun setHttpDownloader(downloader: Downloader) = apply { this.downloader = downloader }
        fun setProgressReportingInterval(interval: Long) = apply { this.interval = interval }
        fun enableRetryOnNetworkGain(enabled: Boolean) = apply { retryOnNetworkGain = enabled }
        fun setAutoRetryMaxAttempts(attempts: Int) = apply { retries = attempts }
        /**
         * Throws when no downloader was set; the library falls back to its own HttpURLConnection
         * downloader.
         */
        fun build() = FetchConfiguration(context.applicationContext ?: context, limit, downloader!!, interval, retryOnNetworkGain, retries)
    }
}
