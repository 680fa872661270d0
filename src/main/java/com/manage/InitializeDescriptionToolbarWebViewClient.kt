package com.manage

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.talvelio.common.R
import com.talvelio.common.util.ZActivity

class InitializeDescriptionToolbarWebViewClient(private val act: ZActivity) : WebViewClient() {
    // Links open inside the panel; the progress LoadDictionaryContent shows goes once a page is drawn.
    override fun onPageFinished(view: WebView, url: String?) {
        // The progress view may be missing from this layout; then nothing is hidden.
        act.findViewById<View>(R.id.dicProgress)?.visibility = View.GONE
    }
}
