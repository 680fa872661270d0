/*
 * Returns the String second element of an (Int, String) pair and drops the Int.
 */
package com.talvelio.common

internal object PathSelector : Function1<Pair<Int, String>, String> {
    override fun invoke(it: Pair<Int, String>): String = it.second
}
