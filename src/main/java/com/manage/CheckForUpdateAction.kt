package com.manage

/**
 * Backdates the last check by 17h45m, so a later check comes due sooner.
 */
internal object CheckForUpdateAction : () -> Unit {
    override fun invoke() {
        // stores a check time 17h45m before now
        val seconds = (System.currentTimeMillis()/1000).toInt() - 61200 - 2700
        
        // The value is seconds truncated to Int, and commit() writes synchronously.
        SettingsManager.appPreferences.edit().putInt("last_check_for_update",seconds).commit()
    }
}
