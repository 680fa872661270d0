// Stand-in for the Crashlytics core kit (not served): holds only its settings.
package com.crashlytics.android.core

class CrashlyticsCore private constructor(val disabled: Boolean) {
    class Builder {
        private var disabled = false
        /**
         * Stored only; logging never reads it.
         */
        fun disabled(disabled: Boolean) = apply { this.disabled = disabled }
        fun build() = CrashlyticsCore(disabled)
    }
}
