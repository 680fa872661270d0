// Stand-in for Fetch2 (not served): a download queue. Requests run on `concurrentLimit` threads,
// highest priority first, streaming the configured Downloader's response into the request's file
// (continuing a partial file with a Range request); failed transfers are retried, listener calls
// are posted on the main thread.
package com.tonyodev.fetch2

import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.Func2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

interface Fetch {
    fun addListener(listener: FetchListener)
    fun enqueue(request: Request)
    fun getDownload(id: Int, func2: Func2<Download>)
    fun resume(id: Int)
    fun retry(id: Int)
    /** Drops the record; the file is deleted unless the download completed. */
    fun remove(id: Int)
    fun close()

    object Impl {
        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch = FetchImpl(fetchConfiguration)
    }
}

private class HttpStatusException(code: Int) : IOException("HTTP $code")

internal class FetchImpl(private val config: FetchConfiguration) : Fetch {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<FetchListener>()
    private val downloads = ConcurrentHashMap<Int, Download>()
    private val pool = ThreadPoolExecutor(config.concurrentLimit, config.concurrentLimit, 0, TimeUnit.MILLISECONDS, PriorityBlockingQueue())
    private var order = 0L

    private inner class Job(val download: Download, val token: Int) : Runnable, Comparable<Job> {
        val priority = download.priority
        val seq = order++
        override fun compareTo(other: Job) = if (priority != other.priority) other.priority.compareTo(priority) else seq.compareTo(other.seq)
        override fun run() = Run(download, token)
    }

    private fun Post(call: FetchListener.() -> Unit) {
        main.post { listeners.forEach { it.call() } }
    }

    private fun Queue(d: Download) {
        d.status = Status.QUEUED
        Post { onQueued(d, false) }
        pool.execute(Job(d, ++d.token))
    }

    override fun addListener(listener: FetchListener) {
        listeners.add(listener)
    }

    @Synchronized
    override fun enqueue(request: Request) {
        val old = downloads[request.id]
        if (old != null && old.status == Status.DOWNLOADING) { old.priority = request.priority; return }
        val d = old?.takeIf { it.status == Status.QUEUED } ?: Download(request).also { downloads[it.id] = it; Post { onAdded(it) } }
        d.priority = request.priority
        Queue(d)
    }

    @Synchronized
    override fun getDownload(id: Int, func2: Func2<Download>) {
        val d = downloads[id]
        main.post { func2.call(d) }
    }

    @Synchronized
    override fun resume(id: Int) {
        downloads[id]?.takeIf { it.status == Status.PAUSED }?.let { Post { onResumed(it) }; Queue(it) }
    }

    @Synchronized
    override fun retry(id: Int) {
        downloads[id]?.takeIf { it.status == Status.FAILED || it.status == Status.CANCELLED }?.let { Queue(it) }
    }

    /**
     * Unlike Fetch2's remove, which drops the record but leaves the file on disk and leaves
     * deleting it to delete, this stub deletes the file of a download that has not completed.
     */
    override fun remove(id: Int) {
        val d = synchronized(this) { downloads.remove(id)?.also { it.token++ } } ?: return
        if (d.status != Status.COMPLETED) File(d.file).delete()
        d.status = Status.REMOVED
        Post { onRemoved(d) }
    }

    @Synchronized
    override fun close() {
        downloads.values.forEach { it.token++ }
        listeners.clear()
        pool.shutdownNow()
    }

    private fun Current(d: Download, token: Int) = d.token == token && downloads[d.id] === d

    private fun Run(d: Download, token: Int) {
        synchronized(this) { if (!Current(d, token) || d.status != Status.QUEUED) return; d.status = Status.DOWNLOADING }
        Post { onStarted(d, emptyList(), 1) }
        var attempt = 0
        while (true) {
            val error = try { Transfer(d, token); return } catch (e: Exception) { e }
            synchronized(this) {
                if (!Current(d, token)) { if (downloads[d.id] == null) File(d.file).delete(); return }
                if (error is HttpStatusException || attempt++ >= config.autoRetryMaxAttempts) {
                    if (config.retryOnNetworkGain && error !is HttpStatusException && !Online()) {
                        // waits for the network, then runs the transfer again
                        d.status = Status.QUEUED
                        Post { onWaitingNetwork(d) }
                        WaitNetwork(d, token)
                    } else {
                        d.status = Status.FAILED
                        Post { onError(d, if (error is HttpStatusException) Error.REQUEST_NOT_SUCCESSFUL else Error.UNKNOWN_IO_ERROR, error) }
                    }
                    return
                }
            }
        }
    }

    private fun WaitNetwork(d: Download, token: Int) {
        main.postDelayed({
            synchronized(this) { if (Current(d, token)) if (Online()) Queue(d) else WaitNetwork(d, token) }
        }, 5000)
    }

    private fun Online(): Boolean {
        val cm = config.context.getSystemService(ConnectivityManager::class.java)
        return cm?.activeNetworkInfo?.isConnected == true
    }

    private fun Transfer(d: Download, token: Int) {
        val file = File(d.file)
        file.parentFile?.mkdirs()
        val from = if (file.exists()) file.length() else 0L
        val response = config.httpDownloader.execute(d.url, if (from > 0) mapOf("Range" to "bytes=$from-") else emptyMap())
        response.closeable.use {
            if (response.code !in 200..299) throw HttpStatusException(response.code)
            val append = response.code == 206
            d.downloaded = if (append) from else 0L
            d.total = if (response.contentLength < 0) -1L else d.downloaded + response.contentLength
            FileOutputStream(file, append).use { out ->
                val input = response.byteStream ?: throw IOException("empty response")
                val buffer = ByteArray(8192)
                var time = System.currentTimeMillis()
                var bytes = d.downloaded
                while (true) {
                    if (!Current(d, token)) throw IOException("removed")
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    d.downloaded += n
                    val now = System.currentTimeMillis()
                    if (now - time >= config.progressReportingInterval) {
                        val speed = (d.downloaded - bytes) * 1000 / (now - time)
                        val eta = if (speed > 0 && d.total > 0) (d.total - d.downloaded) * 1000 / speed else -1L
                        time = now
                        bytes = d.downloaded
                        Post { onProgress(d, eta, speed) }
                    }
                }
            }
        }
        synchronized(this) {
            if (!Current(d, token)) throw IOException("removed")
            if (d.total < 0) d.total = d.downloaded
            d.status = Status.COMPLETED
        }
        Post { onProgress(d, 0, 0); onCompleted(d) }
    }
}
