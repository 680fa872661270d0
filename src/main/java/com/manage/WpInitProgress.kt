/*
 * Maps wpDatabase load progress onto 0–60 of 100; a max of 0 counts as 1.
 */
package com.manage

internal class WpInitProgress(private val onProgress : Function4<Int?, Int?, String?, Boolean?, Unit>) : (Int, Int, String?) -> Unit {
    override fun invoke(current : Int,max : Int,msg : String?) {
        onProgress(60*current/Math.max(1,max), 100,null,null)
    }
}
