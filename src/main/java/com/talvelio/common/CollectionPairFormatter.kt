/*
 * Formats an Int/String pair as "(first,second)", e.g. (3,"x") gives "(3,x)".
 */
package com.talvelio.common

internal object CollectionPairFormatter : (Pair<Int, String>) -> String {
    override fun invoke(pair: Pair<Int, String>): String {
        return "(${pair.first},${pair.second})"
    }
}
