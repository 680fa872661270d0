package com.talvelio.common.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Lazily initialized delegate that can also be reassigned; onSet, when given, transforms every
 * assigned value before it is stored.
 */
class LazyMutable<T>(
    val initializer: () -> T,
    val onSet: ((T) -> T)? = null
) : ReadWriteProperty<Any?, T> {

    private object UNINITIALIZED_VALUE

    /**
     * A private sentinel instead of null, so that an initializer legitimately returning null is
     * cached and not run again.
     */
    @Volatile
    private var prop: Any? = UNINITIALIZED_VALUE

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return prop.let {
            if (it == UNINITIALIZED_VALUE)
                // Double-checked locking: the re-check inside the lock keeps initializer from
                // running twice under contention. prop is volatile, so the lock-free first read
                // sees the latest value, fully published.
                synchronized(this) {
                    prop.let {
                        if (it == UNINITIALIZED_VALUE) {
                            prop = initializer()
                        }
                        @Suppress("UNCHECKED_CAST")
                        prop as T
                    }
                }
            else @Suppress("UNCHECKED_CAST")
            prop as T
        }
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        synchronized(this) {
            // If onSet returns null, the raw value is stored instead.
            prop = onSet?.invoke(value) ?: value
        }
    }
}
