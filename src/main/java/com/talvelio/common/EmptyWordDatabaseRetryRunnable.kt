/*
 * Delayed retry that initializes the activity's manager with no second emptiness check.
 */
package com.talvelio.common

internal class EmptyWordDatabaseRetryRunnable(private val callback: EmptyWordDatabaseCallback) : Runnable {
    override fun run() {
        callback.activity.InitializeManager()
    }
}
