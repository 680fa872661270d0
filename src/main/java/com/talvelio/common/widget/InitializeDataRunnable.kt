/*
 * When the view has no ids, loads its data on a new thread. Otherwise it requests their Leitner
 * entries and receives the answer through a weak-reference handler.
 */
package com.talvelio.common.widget

import com.manage.DatabaseManager
import com.talvelio.common.util.ZActivity

class InitializeDataRunnable(val view: HLWebView) : Runnable {
    override fun run() {

        if (view.ids.size == 0) {
            kotlin.concurrent.thread(block = LoadDataTask(this))
        } else
            DatabaseManager.GetWPLeitnerList(view.ids, ZActivity.Companion.WeakReferenceHandler(view.GetWordLeitnerHandler))
    }
}
