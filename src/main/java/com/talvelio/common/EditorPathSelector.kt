/*
 * Returns only a pair's string half, ignoring its number entirely.
 */
package com.talvelio.common

internal object EditorPathSelector : (Pair<Int, String>) -> String {
    override fun invoke(pair: Pair<Int, String>): String {
        return pair.second
    }
}
