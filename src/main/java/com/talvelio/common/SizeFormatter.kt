/*
 * Formats bytes using integer division, so 1536 gives "1KB" and 5242880 gives "5MB".
 */
package com.talvelio.common

object SizeFormatter : Function1<Long, String> {
    override fun invoke(size: Long): String {
        return if (size < 1024) "${size}B"
        else if (size < 1024 * 1024) "${size / 1024}KB"
        else "${size / 1024 / 1024}MB"
    }
}
