/*
 * One shared settings object. The night-mode flag is read from preferences on every access, so a
 * change written there shows at the next read.
 */
package com.tormelin.setting

import android.content.Context
import com.tormelin.shennong.utils.AppInfoUtils

/**
 * The reader's settings, kept in the app's "setting" preferences.
 */
class SettingManager private constructor() {

    val isNightMode: Boolean
        get() = AppInfoUtils.getApplication()!!.getSharedPreferences("setting", Context.MODE_PRIVATE)
            .getBoolean("night_mode", false)

    companion object {
        private val sharedInstance by lazy { SettingManager() }

        @JvmStatic
        fun getInstance(): SettingManager = sharedInstance
    }
}
