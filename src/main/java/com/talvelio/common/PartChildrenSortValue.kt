/*
 * Returns the Float second element of an (Int, Float) pair, for ordering by value.
 */
package com.talvelio.common

internal object PartChildrenSortValue : Function1<Pair<Int, Float>, Float> {
    override fun invoke(it: Pair<Int, Float>): Float = it.second
}
