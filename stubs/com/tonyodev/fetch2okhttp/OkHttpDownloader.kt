// Stand-in for Fetch2's OkHttp downloader (not served): hands each transfer to the given OkHttp
// client.
package com.tonyodev.fetch2okhttp

import com.tonyodev.fetch2core.Downloader
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Unlike the library, PARALLEL does not split the transfer here.
 */
class OkHttpDownloader(private val client: OkHttpClient, val fileDownloaderType: Downloader.FileDownloaderType) : Downloader {
    override fun execute(url: String, headers: Map<String, String>): Downloader.Response {
        val response = client.newCall(Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()).execute()
        return Downloader.Response(response.code, response.body?.contentLength() ?: -1, response.body?.byteStream(), response)
    }
}
