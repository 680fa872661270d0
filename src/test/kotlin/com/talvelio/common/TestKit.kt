package com.talvelio.common

import android.app.Dialog
import android.content.ContentProvider
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apiserver.ApiServer
import apiserver.PurchaseApi
import apiserver.UserApi
import com.manage.AUTHORITY
import com.manage.PurchaseManager
import com.manage.SettingsManager
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// shared by the tests and the start command
object TestKit {
    // the stand-in server at the app's own API and resource addresses
    fun StartServer() {
        val res = ZApplication.appContext.resources
        // The first entry of each list is the one the app uses here.
        ApiServer.Start(res.getStringArray(R.array.apiHttps)[0], res.getStringArray(R.array.resourceMirrors)[0])
    }

    // a signed-in user: the stand-in server's account and the app's stored log-in; with a plan, granted
    // by the test, the app's inventory read back from the server
    fun SignIn(email: String, plan: String? = null) {
        val name = email.substringBefore('@')
        // The same password as the stored log-in below, so the app's saved credentials match this
        // account.
        UserApi.accounts[email] = UserApi.Account(name, name, email, "secret1", false)
        SettingsManager.appPreferences.edit().putString("username", name).putString("email", email).putString("pwd", "secret1").commit()
        ZActivity.WeakBackgroundHandler // screens come first in the app: their statics are set up on the main thread
        if (plan == null) return
        PurchaseApi.Grant(email, plan)
        PurchaseManager.CheckInventory()
        // CheckInventory answers from another thread; this waits until the plan shows up.
        Await { PurchaseManager.HasProduct(plan, false) }
    }

    // a sibling app installed beside this one and signed with its key, its provider at the authority the app derives from its name
    fun InstallSibling(provider: Class<out ContentProvider>, name: String, packageName: String) {
        // Kotlin's replace here is literal, not a regex: any "\w*" text in AUTHORITY becomes the
        // name and each "\." a plain dot.
        val info = ProviderInfo().also { it.authority = AUTHORITY.replace("\\w*", name).replace("\\.", "."); it.packageName = packageName; it.name = provider.name }
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Both packages carry the same signature, so a check that the sibling shares this app's
        // key holds.
        val key = arrayOf(Signature("5a"))
        packages.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().packageName).signatures = key
        packages.installPackage(PackageInfo().also {
            it.packageName = packageName
            it.signatures = key
            it.applicationInfo = ApplicationInfo().also { a -> a.packageName = packageName }
            it.providers = arrayOf(info)
        })
        // Created with the same info, so the provider answers at that authority.
        Robolectric.buildContentProvider(provider).create(info)
    }

    // runs the main looper until cond holds: server answers come back from other threads
    fun Await(timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            // Throws IllegalStateException on timeout, which StartApp's follow loop catches.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // Gives other threads time to post their answers to the looper.
            Thread.sleep(20)
        }
    }

    fun Texts(v: View?): List<String> = when {
        // A hidden view hides its whole subtree.
        v == null || !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { Texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * Only the latest dialog, and only while it shows; an older one still showing behind it is not
     * returned.
     */
    fun Dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun DialogTexts(): List<String> = Texts(Dialog()?.window?.decorView)
}
