// Stand-in for Fabric (not served): keeps the kits it is given; nothing is sent anywhere.
package io.fabric.sdk.android

import android.content.Context

interface Kit

object Fabric {
    val kits = ArrayList<Kit>()

    @JvmStatic
    fun with(context: Context, vararg kits: Kit): Fabric {
        this.kits.addAll(kits)
        return this
    }
}
