/*
 * Yes-button action of the add-translation dialog, which opens the translation editor for the
 * current collection path in a Custom Tab.
 */
package com.talvelio.common

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.afollestad.materialdialogs.MaterialDialog
import com.talvelio.common.util.ZApplication

internal class ProcessTranslateEditorAction(private val listener: ProcessTranslateClickListener) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {

        // Only the string half of each pair is joined, e.g. [(1,"a"),(2,"b")] gives "a/b". This
        // throws if idSlugList is null.
        val path = listener.activity.idSlugList!!.joinToString("/") { EditorPathSelector(it) }
        val url = "https://editor.example/edit/?name=${ZApplication.appName}&code=en&path=collections/_$path"

        CustomTabsIntent.Builder()
            .build()
            .apply {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                launchUrl(listener.activity, Uri.parse(url))
            }
    }
}
