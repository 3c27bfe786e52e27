/*
 * Builds rectangle drawables in code, either solid or filled with a linear gradient. Both go
 * through applyShape, which sets the rectangle shape, the optional stroke and the corner radius,
 * all in pixels, and returns the same drawable it was given.
 */
package com.tormelin.widgets

import android.content.Context
import android.graphics.drawable.GradientDrawable

object DrawableFactory {

    /**
     * A rectangle filled with color, with a stroke (width 0: none) and corner radius, in pixels.
     */
    fun createShape(context: Context, color: Int, strokeWidth: Int, strokeColor: Int, radius: Int): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setColor(color)
        return applyShape(drawable, strokeWidth, strokeColor, radius)
    }

    /**
     * A rectangle filled with a linear gradient of colors along orientation, with a stroke and
     * corner radius, in pixels.
     */
    fun createGradient(
        context: Context, colors: IntArray, orientation: GradientDrawable.Orientation,
        strokeWidth: Int, strokeColor: Int, radius: Int
    ): GradientDrawable {
        return applyShape(GradientDrawable(orientation, colors), strokeWidth, strokeColor, radius)
    }

    private fun applyShape(drawable: GradientDrawable, strokeWidth: Int, strokeColor: Int, radius: Int): GradientDrawable {
        drawable.shape = GradientDrawable.RECTANGLE
        // A stroke width of zero or less leaves the drawable without a stroke, and strokeColor is
        // then ignored.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor)
        }
        // The radius applies to all four corners; 0 gives square corners.
        drawable.cornerRadius = radius.toFloat()
        return drawable
    }
}
