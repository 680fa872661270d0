/*
 * Runs one HTTP request with retries, optionally sending a JSON body or one multipart upload from
 * a file or a stream, and yields nothing, the response bytes or the path of a file holding the
 * response. Settings live in the mutable constructor properties. Start calls Create to build the
 * runner closure, then runs it on a new thread when the object was built on the main looper, or
 * inline otherwise. Each try checks the network, builds the URL and headers, runs the pre-process
 * callbacks, writes the body, reads the response and runs onPostProcessTask. Progress and finish
 * callbacks go through the handler captured at construction, so they land on the main thread when
 * one exists.
 */
package com.talvelio.common.util

import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.URLUtil
import com.exception.ELog
import com.exception.EelException
import com.manage.ApiManager
import com.manage.SettingsManager
import com.manage.UserAccountManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * api is used as the URL when URLUtil accepts it, otherwise it is resolved through
 * ApiManager.GetApiUrl. json, file and stream are shared state between tries: the pre-process
 * callbacks overwrite them and the runner may replace stream. outputFilePath is read only with
 * RETURN_FILE.
 */
class NetworkIO(
        private val jobTitle: String,
        private val api: String,
        private val method: String,
        var appName: String? = ZApplication.appName,
        var returnType: Int = RETURN_NONE,
        var outputFilePath: String? = File(
                ZApplication.appContext.filesDir, "temp").absolutePath,
        var retryCount: Int = 1,
        var timeout: Int = 12000,
        var verbose: Boolean = true,
        var getParameters: Map<String, Any?>? = null,
        var file: File? = null,
        var json: JSONObject? = null,
        var stream: Pair<InputStream, String>? = null,
        var onCreateJson: (() -> JSONObject?)? = null,
        var onCreateFile: (() -> File)? = null,
        var onPostProcessTask: ((rs: ByteArray) -> Unit)? = null,
        var onProgress: ((current: Int, max: Int, msg: String?) -> Unit)? = null,
        var onFinish: ((stat: Boolean, rs: ByteArray) -> Unit)? = null,
        val skipUserHeaders: Boolean = false,
        private val headers: MutableMap<String, String>? = HashMap()
) {

    /**
     * Handler() binds to the current looper, which here can only be the main one, so a non-null
     * handler marks construction on the main thread. It decides whether Start spawns a thread and
     * whether callbacks are posted back.
     */
    private val handler = if (Looper.myLooper() == Looper.getMainLooper())
        Handler()
    else
        null
    /**
     * Assigned only by Create, so invoking it before Create throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var runner: (() -> Unit)

    companion object {
        val RETURN_NONE = 0
        var RETURN_BYTE_ARRAY = 1
            private set
        var RETURN_FILE = 2
            private set
    }

    /**
     * Does nothing when the constructor got null headers. Keys set here override the user base
     * headers and App-Sg, because caller headers are merged after them.
     */
    fun AddHeader(key: String, value: String) {
        headers?.set(key, value)
    }

    /**
     * outputFilePath matters only for RETURN_FILE, where it is opened for writing and overwritten.
     */
    fun SetReturnType(returnType: Int, filePath: String) {
        this.returnType = returnType
        this.outputFilePath = filePath
    }


    /**
     * Only builds the closure and sends nothing; Start calls this itself before running it.
     */
    fun Create() {

        runner = {
            val boundary = "*********"
            var stat = false
            var rs: ByteArray = "nothing recived from server on $jobTitle".toByteArray()
            var retry = 1
            // retryCount is read again on every pass, it may be raised after an EOFException
            retry_count@
            while (retry <= maxOf(retryCount, 1)) {
                // Each try restarts from the placeholder text, so a RETURN_NONE success passes
                // this message to onPostProcessTask and onFinish.
                rs = "nothing recived from server on $jobTitle".toByteArray()


                // Per-try resources, released in the finally block; a failed try's partial output
                // file is deleted after it.
                var urlConnection: HttpURLConnection? = null
                var inputStream: InputStream? = null
                var outputFile: File? = null
                var writer: FileOutputStream? = null
                try {
                    // A missing network is thrown as an ordinary failure, so it uses up a try like
                    // any other error.
                    if (!ZActivity.GetNetworkStat(ZApplication.appContext)) {
                        throw RuntimeException("no network connection - stat")
                    }

                    var url = if (URLUtil.isValidUrl(api)) api else ApiManager.GetApiUrl(api)
                    if (getParameters != null) {
                        if (getParameters!!.isNotEmpty()) {
                            val uriBuilder = Uri.parse(url).buildUpon()
                            for ((key, value) in getParameters!!.entries) {
                                // String values are appended as they are; any other value is cast
                                // to a List whose items go under "key[]", so {"ids": ["1","2"]}
                                // gives ids[]=1&ids[]=2. A null value or a non-list value throws
                                // at the cast and fails the try.
                                if (value is String) {
                                    uriBuilder.appendQueryParameter(key, value)
                                } else {
                                    for (item in (value as List<*>)) {
                                        uriBuilder.appendQueryParameter("$key[]", item as String)
                                    }
                                }
                            }
                            url = uriBuilder.build().toString()
                        }
                    }

                    urlConnection = (URL(url).openConnection() as HttpURLConnection)
                    urlConnection.requestMethod = method
                    urlConnection.useCaches = false
                    // 0 (callers written against the older signature) means the default timeout
                    urlConnection.connectTimeout = if (timeout > 0) timeout else 12000
                    // The read timeout copies the connect timeout, so a zero or negative timeout
                    // gives 12000 ms for both.
                    urlConnection.readTimeout = urlConnection.connectTimeout

                    // Merge order sets precedence: user base headers and App-Sg first, then caller
                    // headers, then App-Name, each later put replacing an earlier one with the
                    // same key.
                    val map: MutableMap<String, String> = HashMap<String, String>()
                    if (!skipUserHeaders) {
                        map.putAll(UserAccountManager.GetUserBaseHeaders().toMutableMap())
                        map["App-Sg"] = ZApplication.sg
                    }

                    headers?.let { map.putAll(it) }
                    if (!appName.isNullOrBlank())
                        map["App-Name"] = appName!!
                    for ((key, value) in map) {
                        urlConnection.setRequestProperty(key, value)
                    }

                    // Input stays enabled: the response code is read (the request is sent then) even
                    // with RETURN_NONE, whose response body is never read.
                    urlConnection.doInput = true

                    // These run on every try, so json and file are rebuilt before each attempt. An
                    // exception is logged and rethrown so it fails this try.
                    try {
                        onCreateJson?.let {
                            json = it.invoke()
                        }
                        onCreateFile?.let {
                            file = it.invoke()
                        }
                    } catch (_e: Exception) {
                        ELog.Log("*** network io on pre process task error ***")
                        ELog.Log(EelException.GetErrorInfo(_e))
                        throw _e
                    }

                    // A non-empty JSONObject wins over file and stream. An empty JSONObject counts
                    // as no body.
                    if (json != null && json!!.length() != 0 || file != null || stream != null) {
                        var dos: DataOutputStream? = null
                        urlConnection.doOutput = true

                        if (json != null && this.json!!.length() != 0) {
                            urlConnection.setRequestProperty("Content-Type", "application/json")
                            urlConnection.setRequestProperty("Connection", "Close")
                            dos = DataOutputStream(urlConnection.outputStream)
                            dos.write(
                                    this.json!!.toString().toByteArray(charset("UTF-8")))
                        } else if (file != null || stream != null) {
                            urlConnection.setRequestProperty("Connection", "Keep-Alive")
                            urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data")
                            urlConnection.setRequestProperty("Content-Type",
                                    "multipart/form-data;boundary=$boundary")
                            // A stream is read into memory on the first try, so that every try
                            // sends it again from its start.
                            if (stream != null && stream!!.first !is ByteArrayInputStream)
                                // The original stream is read fully and closed by use, and the
                                // in-memory copy takes its place in the stream property.
                                stream = Pair(ByteArrayInputStream(stream!!.first.use { it.readBytes() }), stream!!.second)
                            // Rewinds to the start of the buffered bytes for each retry. This
                            // works because closing a ByteArrayInputStream in finally has no
                            // effect.
                            stream?.first?.reset()


                            // With a stream, the pair's second value becomes the suffix after
                            // "temp." in the multipart file name.
                            val fileName = if (stream != null)
                                "temp." + stream!!.second
                            else file!!.name
                            val preStreamBlock = StringBuilder()
                            preStreamBlock.append("--" + boundary + "\r\n")
                            preStreamBlock.append(
                                    "Content-Disposition: form-data; name=\"uploadedFile\";filename=\""
                                            + fileName + "\"" + "\r\n")
                            preStreamBlock.append("\r\n")

                            val streamEndBlock = StringBuilder()
                            streamEndBlock.append("\r\n")
                            streamEndBlock.append(
                                    "--" + boundary + "--" + "\r\n")

                            // fixed length streaming on the first two tries, chunked after that
                            if (retry <= 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // The exact byte count is needed for fixed-length mode. writeBytes
                                // emits one byte per char, so the builders' lengths match what is
                                // written: the trailer is "\r\n" plus "--*********--\r\n", 2 + 15
                                // = 17 bytes. From the third try, or below KitKat, chunked mode is
                                // used instead.
                                val totalSize = preStreamBlock.length + streamEndBlock.length + (stream?.first?.available() ?: file!!.length().toInt())
                                urlConnection.setFixedLengthStreamingMode(totalSize)
                            } else {
                                urlConnection.setChunkedStreamingMode(1024)
                            }

                            dos = DataOutputStream(urlConnection.outputStream)

                            dos.writeBytes("$preStreamBlock")

                            val uploadStream = stream?.first ?: FileInputStream(file!!)
                            inputStream = uploadStream

                            // Progress is total minus available after each write. With 3000 bytes,
                            // the calls report 1024, 2048 and 3000 of 3000.
                            val totalByteQty: Int = uploadStream.available()
                            var readByteQty: Int
                            // The loop ends when available() reaches 0, because a zero-length read
                            // returns 0. An empty source writes nothing between the boundary
                            // blocks.
                            var bufferSize: Int = Math.min(uploadStream.available(), 1024)
                            val buffer = ByteArray(bufferSize)

                            var bytesRead = uploadStream.read(buffer, 0, bufferSize)
                            while (bytesRead > 0) {
                                // Thread.interrupted() clears the flag, so an interrupt fails only
                                // the current try and later tries proceed.
                                if (Thread.interrupted()) {
                                    throw Exception("interrupted")
                                }
                                dos.write(buffer, 0, bytesRead)

                                readByteQty = totalByteQty - uploadStream.available()

                                bufferSize = Math.min(uploadStream.available(), 1024)
                                bytesRead = uploadStream.read(buffer, 0, bufferSize)
                                RunOnProgress(readByteQty, totalByteQty, null)
                            }

                            dos.writeBytes("$streamEndBlock")
                        }

                        // Closing the output stream completes the request body. When no body is
                        // sent, dos stays null and these calls do nothing.
                        dos?.flush()
                        dos?.close()
                    } else {
                        urlConnection.setRequestProperty("Connection", "Close")
                    }

                    if (Thread.interrupted()) {
                        throw Exception("interrupted")
                    }

                    // The response body is read only for RETURN_BYTE_ARRAY or RETURN_FILE.
                    if (returnType > RETURN_NONE) {
                        // The content length is fetched only when someone listens; it is -1 when
                        // the server gives none.
                        val contentLength =
                                if (onProgress != null) urlConnection.contentLength else 0
                        val responseStream =
                                if ("gzip" == urlConnection.contentEncoding) {
                                    GZIPInputStream(
                                            urlConnection.inputStream)
                                } else {
                                    urlConnection.inputStream
                                }
                        val buffer = ByteArray(10240)
                        val baos =
                                if (returnType == RETURN_BYTE_ARRAY) ByteArrayOutputStream() else null
                        // With RETURN_FILE, rs becomes the file path in bytes rather than the
                        // content.
                        if (returnType == RETURN_FILE) {
                            outputFile = File(this.outputFilePath!!)
                            writer = FileOutputStream(outputFile)
                            rs = outputFile.absolutePath.toByteArray()
                        }
                        var readByteQty = 0
                        while (true) {
                            if (Thread.interrupted()) {
                                throw Exception("interrupted")
                            }
                            val bytesRead = responseStream.read(buffer)
                            if (bytesRead <= 0)
                                break
                            baos?.write(buffer, 0, bytesRead)
                            writer?.write(buffer, 0, bytesRead)
                            readByteQty += bytesRead
                            // Download progress is reported only when no upload file is set; a
                            // stream upload still reports it.
                            if (file == null)
                                RunOnProgress(readByteQty, contentLength, null)
                        }
                        if (returnType == RETURN_BYTE_ARRAY)
                            rs = baos!!.toByteArray()
                    }

                    try {
                        onPostProcessTask?.invoke(rs)
                    } catch (_e: Exception) {
                        ELog.Log("*** network io on post process error ***")
                        ELog.Log(EelException.GetErrorInfo(_e))
                        throw _e
                    }

                    // stat is set before any status check. With RETURN_NONE, a response with any
                    // code ends the loop as a success. With a body requested, error codes have
                    // already thrown from getInputStream and gone to the catch.
                    stat = true
                    ELog.Log(String.format(Locale.ENGLISH,
                            "network io successful job %s response %d\n", jobTitle,
                            urlConnection.responseCode))
                    // A 401 resets the login both on this path and in the catch below.
                    if (urlConnection.responseCode == 401) {
                        ELog.Log("network io reseting login")
                        SettingsManager.ResetLogin(false)
                    }
                } catch (_e: Exception) {
                    try {
                        // responseCode can itself throw when no connection was made, so this check
                        // has its own empty catch.
                        if (urlConnection != null && urlConnection.responseCode == 401) {
                            ELog.Log("network io reseting login")
                            SettingsManager.ResetLogin(false)
                        }
                    } catch (ignored: Exception) {
                    }

                    // an early end of stream gets a few more tries
                    if (_e is EOFException && retryCount == 1) {
                        // An EOFException turns a single-try job into three tries. The loop
                        // condition reads retryCount again, so two more passes follow; other retry
                        // counts are left alone.
                        retryCount = 3
                    }

                    // On the last try the error is reported to ApiManager, and rs becomes the
                    // exception class name, for example "java.io.EOFException", which onFinish
                    // receives. Earlier tries only log and loop.
                    if (retry >= retryCount) {
                        ApiManager.OnApiError(api)
                        rs = _e.javaClass.name.toByteArray()
                        ELog.Log(String.format("***doing network io error on job %s***\n",
                                jobTitle))
                        if (verbose) {
                            ELog.Log(String(rs))
                            ELog.Log(EelException.GetErrorInfo(_e))
                        }
                    } else {
                        ELog.Log(String.format(
                                "***doing network io error on job %s retry: %d ***\n",
                                jobTitle, retry))
                        if (verbose) {
                            ELog.Log(String(rs))
                            ELog.Log(EelException.GetErrorInfo(_e))
                        }
                    }
                } finally {
                    // Closes the upload stream and the output writer each try. Their own
                    // IOExceptions are dropped so the loop can go on.
                    urlConnection?.disconnect()
                    try {
                        inputStream?.close()
                        writer?.close()
                    } catch (e1: IOException) {
                    }
                }
                // A failed try deletes any partially written output file; a success leaves the
                // loop.
                if (!stat) {
                    if (outputFile?.exists() == true)
                        outputFile!!.delete()
                } else {
                    break@retry_count
                }
                retry++
            }
            RunOnFinish(stat, rs)
        }


    }

    /**
     * Posts to the main thread when the handler exists, otherwise calls the listener on the
     * running thread. The listener is read again inside the post, so it can be cleared meanwhile.
     */
    private fun RunOnProgress(current: Int, max: Int, msg: String?) {
        if (onProgress != null) {
            if (handler != null)
                handler.post {
                    onProgress?.invoke(current, max, msg)
                }
            else
                onProgress?.invoke(current, max, msg)
        }
    }

    /**
     * Called once after the loop with the final stat and rs. Without an onFinish, only a failure
     * is logged.
     */
    private fun RunOnFinish(stat: Boolean, rs: ByteArray) {
        if (onFinish != null) {
            if (handler != null)
                handler.post {
                    onFinish?.invoke(stat, rs)
                }
            else
                onFinish?.invoke(stat, rs)
        } else {
            if (!stat)
                ELog.Log("*** no onFinish supported and io failed on $jobTitle ***")
        }
    }


    /**
     * Returns the started thread when built on the main thread. Otherwise it runs the whole job
     * synchronously in the caller and returns null, and a daemon request there throws
     * AssertionError.
     */
    fun Start(daemon: Boolean = false): Thread? {
        Create()
        var thread: Thread? = null
        if (handler != null) {
            val runnable = Runnable(runner)
            thread = Thread(runnable)
            thread.isDaemon = daemon
            thread.start()
        } else {
            if (daemon) {
                throw AssertionError("Wrong deamon")
            }
            runner()
        }
        return thread
    }


}
