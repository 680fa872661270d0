/*
 * Maps Leitner load progress onto 60–100 of 100; for example, 5 of 10 gives 80.
 */
package com.manage

internal class LeitnerInitProgress(private val onProgress : Function4<Int?, Int?, String?, Boolean?, Unit>) : (Int, Int, String?) -> Unit {
    override fun invoke(current : Int,max : Int,msg : String?) {
        onProgress(60+40*current/Math.max(1,max), 100,null,null)
    }
}
