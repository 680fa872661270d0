/*
 * Acts as an uncaught exception handler. It logs a short error name and a full report, sets a
 * preference flag, relaunches the launcher activity if one is registered, and exits with code 2.
 * When no launcher is set, or starting it throws, the exception goes on to the handler given to
 * the constructor. The companion holds the launcher class, which must be registered before a
 * crash. It also provides GetErrorInfo, which ELog uses as well to report I/O errors.
 */
package com.exception

import android.content.Intent
import android.os.Build
import com.manage.SettingsManager
import com.talvelio.common.util.ZApplication
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Uncaught exception handler that writes the error to the log and restarts the app through the launcher class.
 */
class EelException(val defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {


    override fun uncaughtException(thread: Thread, exception: Throwable) {
        var error = "";
        try {
            val stackTrace = StringWriter()
            exception.printStackTrace(PrintWriter(stackTrace))
            // The first stack-trace line is the throwable's toString. For
            // "java.lang.IllegalStateException: bad" this step gives that whole line, the next
            // keeps "java.lang.IllegalStateException", and the last keeps "IllegalStateException".
            // The result becomes "Error: IllegalStateException". If parsing throws, error keeps
            // whatever it held so far.
            error = stackTrace.toString().split("\n".toRegex(), limit = 2).toTypedArray()[0].trim { it <= ' ' }
            error = error.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            error = error.substring(error.lastIndexOf('.') + 1)
            error = "Error: $error"
        }
        catch (ex: Exception) {
        }
        ELog.Log("******* UNCAUGHT EXCEPTION: ********\n$error\n***********\n${GetErrorInfo(exception)}")
        // commit writes synchronously, so the flag is stored before the process is ended below.
        SettingsManager.appPreferences.edit().putBoolean("uncaught_exception_occur", true).commit();

        ELog.Log("KILLING THE PROCESS");

        try {
            val launcher = getLauncherClass()
            if (launcher != null) {
                val intent = Intent(ZApplication.appContext, launcher)
                // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK
                // removes the existing task so the launcher starts afresh.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                ZApplication.appContext.startActivity(intent)
                // Exits only after a launcher is found. With none set, or when starting it fails,
                // defaultUncaughtExceptionHandler below ends the process.
                System.exit(2)
            }
        } catch (e: Exception) {
            ELog.Log(GetErrorInfo(e))
        }
        // Reached when no launcher is set or the start failed. A null previous handler means
        // nothing more happens here.
        defaultUncaughtExceptionHandler?.uncaughtException(thread, exception)
    }


    class HttpException : Exception()

    companion object {
        /**
         * Static, so it holds across instances. It is read only at crash time, through
         * getLauncherClass.
         */
        private var launcherClass: Class<*>? = null

        fun getLauncherClass(): Class<*>? {
            return launcherClass
        }

        fun setLauncherClass(launcherClass: Class<*>?) {
            EelException.launcherClass = launcherClass
        }

        /**
         * Only the direct cause is added, not deeper causes. A null message is appended as the
         * text "null". The device and firmware sections come from android.os.Build.
         */
        fun GetErrorInfo(exception: Throwable): String {
            val rawErrorInfo = StringWriter()
            exception.printStackTrace(PrintWriter(rawErrorInfo))
            val errorInfo = StringBuilder()

            errorInfo.append("************ CAUSE OF ERROR ************\n\n")
            errorInfo.append(exception.message)
            errorInfo.append("\n")
            errorInfo.append(rawErrorInfo.toString())

            val chained = exception.cause
            if (chained != null) {
                errorInfo.append("************ CHAINED CAUSE ************\n\n")
                val innerError = StringWriter()
                chained.printStackTrace(PrintWriter(innerError))
                errorInfo.append(chained.message)
                errorInfo.append(innerError.toString())
            }
            errorInfo.append("\n************ DEVICE INFORMATION ***********\n")
            errorInfo.append("Brand: ").append(Build.BRAND).append(LINE_SEPARATOR)
            errorInfo.append("Device: ").append(Build.DEVICE).append(LINE_SEPARATOR)
            errorInfo.append("Model: ").append(Build.MODEL).append(LINE_SEPARATOR)
            errorInfo.append("Id: ").append(Build.ID).append(LINE_SEPARATOR)
            errorInfo.append("Product: ").append(Build.PRODUCT).append(LINE_SEPARATOR)

            errorInfo.append("\n************ FIRMWARE ************\n")
            errorInfo.append("SDK: ").append(Build.VERSION.SDK_INT).append(LINE_SEPARATOR)
            errorInfo.append("Release: ").append(Build.VERSION.RELEASE).append(LINE_SEPARATOR)
            errorInfo.append("Incremental: ").append(Build.VERSION.INCREMENTAL).append(LINE_SEPARATOR)

            return errorInfo.toString()
        }

        /**
         * Used after each device and firmware field, so each value ends its own line.
         */
        private var LINE_SEPARATOR = "\n"
    }

}
