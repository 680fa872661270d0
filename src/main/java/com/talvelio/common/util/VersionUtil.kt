package com.talvelio.common.util

object VersionUtil {
    /**
     * Compares dotted version strings part by part as numbers ("7.0.20" < "7.1.0"); a missing or
     * non-numeric part counts as 0. Negative when a < b, 0 when equal, positive when a > b.
     */
    fun VersionCompare(a: String, b: String): Int {
        val pa = a.split('.')
        val pb = b.split('.')
        for (i in 0 until maxOf(pa.size, pb.size)) {
            // The raw difference is returned, so only its sign is meaningful: "7.3" against "7.1"
            // gives 2.
            val d = (pa.getOrNull(i)?.trim()?.toIntOrNull() ?: 0) - (pb.getOrNull(i)?.trim()?.toIntOrNull() ?: 0)
            if (d != 0)
                return d
        }
        return 0
    }
}
