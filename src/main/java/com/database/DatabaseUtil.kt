/*
 * Builds side-file names for a database, and packs a major and minor version into one integer: 2
 * and 105 become 20105, which splits back to [2, 105].
 */
package com.database

object DatabaseUtil {

    fun GetOldDbName(baseName: String): String {
        // _old goes before the last dot, so eelcdb.db gives eelcdb_old.db.
        val index = baseName.lastIndexOf(".")
        val ret: String

        if (index == -1)
            ret = baseName + "_old"
        else {
            val name = baseName.substring(0, index)
            val extension = baseName.substring(index)
            ret = name + "_old" + extension
        }
        return ret
    }

    fun GetBackupDbName(baseName: String): String {
        return "$baseName.bk"
    }

    fun GetDbVersion(version: Int): IntArray {
        return intArrayOf(version / 10000, version % 10000)
    }

    fun CatDbVersion(major: Int, minor: Int): Int {
        return major * 10000 + minor
    }
}
