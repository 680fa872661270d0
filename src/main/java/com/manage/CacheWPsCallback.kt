/*
 * Loads wpDatabase first and then leitnerDatabase, with their progress filling 0–60 and then
 * 60–100 of one 100-step scale.
 */
package com.manage

internal object CacheWPsCallback : (Function4<Int?, Int?, String?, Boolean?, Unit>) -> Unit {
    override fun invoke(onProgress : Function4<Int?, Int?, String?, Boolean?, Unit>) {
        DatabaseManager.wpDatabase.Initialize(WpInitProgress(onProgress))
        DatabaseManager.leitnerDatabase.Initialize(LeitnerInitProgress(onProgress))
    }
}
