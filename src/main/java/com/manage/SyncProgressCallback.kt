package com.manage

internal class SyncProgressCallback(private val onProgress : Function4<Int?, Int?, String?, Boolean?, Unit>) : (Int, Int, String?) -> Unit {
    override fun invoke(current : Int,max : Int,msg : String?) {
        // Each table's copy reports its own rows, so the bar restarts for every table.
        onProgress(current, max, msg, null)
    }
}
