/*
 * Reads a dimension resource in device pixels from the application AppInfoUtils finds; it throws
 * when there is none yet.
 */
package com.tormelin.frameutil

import androidx.annotation.DimenRes
import com.tormelin.shennong.utils.AppInfoUtils

object DimensionUtils {

    fun getDimension(@DimenRes res: Int): Float {
        return AppInfoUtils.getApplication()!!.resources.getDimension(res)
    }
}
