/*
 * Dims a view for night mode with a colour filter on its drawing layer.
 */
package com.tormelin.common

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View

object NightModeUtil {

    private const val NIGHT_BRIGHTNESS = 0.7f

    /**
     * Night mode draws the view and its children dimmed through a layer; day mode draws them as
     * they are.
     */
    fun setDayMode(view: View, isDay: Boolean) {
        if (isDay) {
            view.setLayerType(View.LAYER_TYPE_NONE, null)
            return
        }
        val matrix = ColorMatrix()
        // Scales red, green and blue by 0.7 and keeps alpha, so white 255 becomes about 178.
        matrix.setScale(NIGHT_BRIGHTNESS, NIGHT_BRIGHTNESS, NIGHT_BRIGHTNESS, 1f)
        val paint = Paint()
        paint.colorFilter = ColorMatrixColorFilter(matrix)
        // The paint's filter applies to the whole layer the view and its children draw into;
        // LAYER_TYPE_NONE in day mode drops the layer and its filter.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
    }
}
