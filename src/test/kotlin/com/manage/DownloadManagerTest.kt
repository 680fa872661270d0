/*
 * Robolectric tests that drive DownloadManager against the local server that TestKit starts. They
 * check the finished file and the path handed to the callback, the cleanup of temp_ files,
 * progress bookkeeping, cancellation while the server is holding its reply, and a download started
 * while the service is stopping. Each test waits with TestKit.Await and removes the files it
 * downloaded.
 */
package com.manage

import android.os.Environment
import android.os.Looper
import apiserver.ApiServer
import apiserver.Response
import com.talvelio.common.R
import com.talvelio.common.TestKit
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.ZApplication
import com.tonyodev.fetch2.Priority
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    @Before
    fun setUp() {
        // External storage is marked mounted before each test because the downloads here target
        // ResourceManager.Storage.EXTERNAL.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        TestKit.StartServer()
    }

    /**
     * Resolves a relative path under the first storage directory, where the tests expect EXTERNAL
     * downloads to land.
     */
    private fun Target(relPath: String) = File(FileManager.getStorageDirectories(ZApplication.appContext)[0], relPath)

    @Test
    fun downloadsFromResourceMirrorWithProgress() {
        val url = DownloadManager.GetMirroredUrl("files/sample.txt")
        var path: String? = null
        // The callback's second argument is the saved path; the failure test shows that it is null
        // when nothing was saved.
        DownloadManager.StartDownload(url, "content/2/sample.txt", ResourceManager.Storage.EXTERNAL, Priority.HIGH) { _, p -> path = p }
        assertTrue(DownloadManager.IsDownloading(url))
        TestKit.Await { path != null }
        assertEquals(Target("content/2/sample.txt").canonicalPath, path)
        assertArrayEquals(File(ApiServer.DataFile("res"), "files/sample.txt").readBytes(), File(path!!).readBytes())
        // No temp_ copy may be left next to the finished file.
        assertFalse(Target("content/2/temp_sample.txt").exists())
        // After completion, the entry in downloadManagerIds keeps a progress of 100, while
        // GetDownloadProgress already answers -1.
        assertEquals(100f, DownloadManager.downloadManagerIds[url]!!.progress)
        assertEquals(-1, DownloadManager.GetDownloadProgress(url))
        File(path!!).delete()
    }

    @Test
    fun failedDownloadReportsNoFile() {
        val url = DownloadManager.GetMirroredUrl("files/missing.txt")
        var done = false
        // Starts as a non-null value so that the null assertion proves the callback really passed
        // null.
        var path: String? = "unset"
        DownloadManager.StartDownload(url, "content/2/missing.txt", ResourceManager.Storage.EXTERNAL) { _, p -> done = true; path = p }
        TestKit.Await { done }
        assertEquals(null, path)
        assertFalse(Target("content/2/temp_missing.txt").exists())
    }

    @Test
    fun cancelStopsDownloadAndRemovesTempFile() {
        val reached = CountDownLatch(1)
        val gate = CountDownLatch(1)
        val served = CountDownLatch(1)
        // The three latches mark when the request arrives, hold the reply until after the cancel,
        // and confirm the handler returned.
        ApiServer.Register("slow.php") { reached.countDown(); gate.await(); served.countDown(); Response(200, ByteArray(200000), "application/octet-stream") }
        val url = ZApplication.appContext.resources.getStringArray(R.array.apiHttps)[0] + "slow.php"
        var finished = false
        DownloadManager.StartDownload(url, "content/2/slow.bin", ResourceManager.Storage.EXTERNAL, Priority.HIGH) { _, _ -> finished = true }
        assertTrue(reached.await(10, TimeUnit.SECONDS)) // the transfer is waiting for the answer
        DownloadManager.CancelDownload(url)
        gate.countDown()
        assertTrue(served.await(10, TimeUnit.SECONDS))
        Thread.sleep(500) // the transfer thread sees the removal
        // Running the main looper lets any posted callback run, so finished would be set if one
        // had fired.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(DownloadManager.IsDownloading(url))
        assertFalse(Target("content/2/temp_slow.bin").exists())
        assertFalse(Target("content/2/slow.bin").exists())
        assertFalse(finished)
    }

    @Test
    fun downloadStartedWhileTheServiceWindsDownBringsItBack() {
        val url = DownloadManager.GetMirroredUrl("files/sample.txt")
        var path: String? = null
        DownloadManager.StartDownload(url, "content/2/first.txt") { _, p -> path = p }
        TestKit.Await { path != null }
        // nothing left to fetch: the service leaves the foreground and stops in three seconds
        val service = Robolectric.buildService(DownloadManager::class.java).create()
        val app = shadowOf(RuntimeEnvironment.getApplication()).apply { clearStartedServices() }
        DownloadManager.StartDownload(url, "content/2/second.txt") { _, p -> path = p }
        assertEquals(DownloadManager::class.java.name, app.nextStartedService?.component?.className)
        // That start is delivered to the service, and the service must then be in the foreground
        // again.
        service.startCommand(0, 2)
        assertFalse(shadowOf(service.get()).isForegroundStopped)
        TestKit.Await { path == Target("content/2/second.txt").canonicalPath }
        Target("content/2/first.txt").delete()
        Target("content/2/second.txt").delete()
    }
}
