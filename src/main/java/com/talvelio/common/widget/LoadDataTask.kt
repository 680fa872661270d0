/*
 * Thread body that calls LoadData on the task's web view.
 */
package com.talvelio.common.widget

class LoadDataTask (private val task: InitializeDataRunnable) : () -> Unit {
    override fun invoke() {
        task.view.LoadData()
    }
}
