/*
 * Tells whether the host app is a debuggable build.
 */
package com.tormelin.shennong.debug

import android.content.pm.ApplicationInfo
import com.tormelin.shennong.utils.AppInfoUtils

object DebugConfig {

    /** True for a debuggable build of the host app. */
    fun isDebug(): Boolean {
        // Without an application this reports false.
        val app = AppInfoUtils.getApplication() ?: return false
        return app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }
}
