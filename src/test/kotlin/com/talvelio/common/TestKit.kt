package com.talvelio.common

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apiserver.ApiServer
import com.talvelio.common.util.ZApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// shared by the tests and the start command
object TestKit {
    // the stand-in server at the app's own API and resource addresses
    fun StartServer() {
        val res = ZApplication.appContext.resources
        ApiServer.Start(res.getStringArray(R.array.apiHttps)[0], res.getStringArray(R.array.resourceMirrors)[0])
    }

    // runs the main looper until cond holds: server answers come back from other threads
    fun Await(timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun Texts(v: View?): List<String> = when {
        v == null || !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { Texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    fun Dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun DialogTexts(): List<String> = Texts(Dialog()?.window?.decorView)
}
