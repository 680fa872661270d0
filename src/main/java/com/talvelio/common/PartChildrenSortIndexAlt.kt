/*
 * Returns the Int first element of an (Int, Float) pair, usable as a sort key.
 */
package com.talvelio.common

internal object PartChildrenSortIndexAlt : Function1<Pair<Int, Float>, Int> {
    override fun invoke(it: Pair<Int, Float>): Int = it.first
}
