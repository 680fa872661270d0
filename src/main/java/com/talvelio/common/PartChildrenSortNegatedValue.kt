/*
 * Returns the negated Float of an (Int, Float) pair, so ascending sorts on it put the largest
 * values first.
 */
package com.talvelio.common

internal object PartChildrenSortNegatedValue : Function1<Pair<Int, Float>, Float> {
    override fun invoke(it: Pair<Int, Float>): Float = -it.second
}
