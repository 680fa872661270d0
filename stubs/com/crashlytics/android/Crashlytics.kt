// Stand-in for the Crashlytics crash reporter (not served): reports go to the device log
// instead of a remote service.
package com.crashlytics.android

import android.util.Log
import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Kit

class Crashlytics private constructor(val core: CrashlyticsCore?) : Kit {

    class Builder {
        private var core: CrashlyticsCore? = null
        fun core(core: CrashlyticsCore) = apply { this.core = core }
        fun build() = Crashlytics(core)
    }

    companion object {
        @JvmStatic
        fun log(msg: String) {
            // Logs even when the core kit was built disabled.
            Log.i("Crashlytics", msg)
        }

        @JvmStatic
        fun logException(e: Throwable) {
            Log.e("Crashlytics", "crash report", e)
        }
    }
}
