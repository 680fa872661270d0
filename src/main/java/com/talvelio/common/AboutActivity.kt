/*
 * Shows the about screen by appending the version, website and email to their labels and scaling
 * its views. onCreate reads the developer-options preference and the trust-level purchase once,
 * and Developer uses those cached flags while counting taps until the tenth turns the preference
 * on. Telegram and Instagram open the channel in the matching app, falling back to a web link.
 */
package com.talvelio.common

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.manage.PurchaseManager
import com.manage.SettingsManager
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

class AboutActivity : ZActivity(ZActivity.ToolbarStat.HIDE_TOOLBAR) {
    /**
     * Taps on the developer view are ignored unless this flag, set in onCreate, is true.
     */
    private var isTrustedUser: Boolean = false
    /**
     * Counts accepted taps and starts from zero in each new activity instance.
     */
    private var developerInd: Int = 0
    private var developerOptionsIsEnabled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_activity)

        val version: TextView = this.findViewById(R.id.version)
        // Keeps the layout's own label text and puts the version after two spaces.
        version.text = "${version.text.toString()}  ${ZApplication.apkVersion}"

        val website: TextView = this.findViewById(R.id.website)
        website.text = "${website.text.toString()} ${resources.getText(R.string.website)}"

        val email: TextView = this.findViewById(R.id.email)
        email.text = "${email.text.toString()} ${resources.getText(R.string.emailAddress)}"

        // scale
        ScaleParams(R.id.appLogo, S_MARGIN)
        ScaleParams(R.id.appTitle, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.version, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.website, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.email, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.telegram, S_SIZE or S_MARGIN)
        ScaleParams(R.id.instagram, S_SIZE or S_MARGIN)

        developerOptionsIsEnabled = SettingsManager.userPreferences.getBoolean("pref_developer_options", false)
        isTrustedUser = PurchaseManager.HasAbsoluteProduct(PurchaseManager.PRODUCT_TRUST_LEVEL_3, false)
    }

    @Suppress("UNUSED_PARAMETER")
    fun Developer(v: View) {
        // Once options are on, taps return here, so the toasts and the preference write happen at
        // most once per instance.
        if (!isTrustedUser || developerOptionsIsEnabled)
            return

        developerInd++

        if (developerInd == 6) {
            Toast.makeText(this, this.resources
                    .getString(R.string.developer_options_steps_away, 4),
                    Toast.LENGTH_SHORT).show()
        }

        if (developerInd == 4) {
            Toast.makeText(this, this.resources
                    .getString(R.string.developer_options_steps_away, 6),
                    Toast.LENGTH_SHORT).show()
        }

        if (developerInd >= 10) {
            Toast.makeText(this, R.string.developer_options_enabled, Toast.LENGTH_SHORT).show()
            // commit writes the preference synchronously, before the flag below stops further
            // taps.
            SettingsManager.userPreferences.edit().putBoolean("pref_developer_options", true).commit()
            developerOptionsIsEnabled = true
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun Telegram(v: View) {
        val uri = Uri.parse("tg://resolve?domain=example_channel")
        val telegram = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(telegram)
        } catch (e: ActivityNotFoundException) {
            // No app handled the tg link, so the same channel opens through its web address.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel")))
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun Instagram(v: View) {
        val uri = Uri.parse("http://instagram.com/_u/example_channel")
        val instagram = Intent(Intent.ACTION_VIEW, uri)
        // Pinning the package makes the start throw ActivityNotFoundException when that app is
        // absent, which triggers the web fallback.
        instagram.`package` = "com.instagram.android"
        try {
            startActivity(instagram)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/example_channel")))
        }
    }
}
