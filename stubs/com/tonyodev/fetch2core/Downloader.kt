// Stand-in for Fetch2's core types (not served): the HTTP side of a transfer, as the Fetch
// stand-in asks for it.
package com.tonyodev.fetch2core

import android.content.Context
import java.io.Closeable
import java.io.File
import java.io.InputStream

interface Downloader {
    enum class FileDownloaderType { SEQUENTIAL, PARALLEL }

    class Response(val code: Int, val contentLength: Long, val byteStream: InputStream?, val closeable: Closeable)

    fun execute(url: String, headers: Map<String, String>): Response
}

interface DownloadBlock

interface Func2<R> {
    fun call(result: R?)
}

object FetchCoreUtils {
    fun getFileTempDir(context: Context): String = File(context.cacheDir, "fetch").absolutePath
}
