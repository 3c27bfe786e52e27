/*
 * Replaces only the alpha of an ARGB color.
 */
package com.tormelin.widgets

import android.graphics.Color

object ColorUtil {

    /**
     * color with its alpha set to alpha (0 transparent .. 1 opaque).
     */
    fun withAlpha(color: Int, alpha: Float): Int {
        // Alpha is clamped and rounded to the nearest step: 0.5 gives 128, and 2.0 gives 255.
        val value = (alpha.coerceIn(0f, 1f) * 255 + 0.5f).toInt()
        return Color.argb(value, Color.red(color), Color.green(color), Color.blue(color))
    }
}
