/*
 * Loads a drawable from the application's resources and tints it in one colour.
 */
package com.tormelin.frameutil

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.tormelin.shennong.utils.AppInfoUtils

object DrawableUtil {

    /**
     * The drawable res in the one colour color; its own copy, so other users of res keep theirs.
     */
    fun getTintedDrawable(@ColorInt color: Int, @DrawableRes res: Int): Drawable? {
        // getDrawable can give null, and then there is nothing to tint.
        val drawable = ContextCompat.getDrawable(AppInfoUtils.getApplication()!!, res) ?: return null
        // The mutated drawable is wrapped so that DrawableCompat.setTint can tint it on every API
        // level.
        val tinted = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(tinted, color)
        return tinted
    }
}
