/*
 * View helpers that reach the running application through AppInfoUtils: dp to pixels, and whether
 * a view's activity is gone.
 */
package com.tormelin.frame

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import com.tormelin.shennong.utils.AppInfoUtils

object FrameUtil {

    /**
     * Converts dp to whole pixels of this device, rounded to the nearest pixel.
     */
    fun dp2px(dp: Float): Int {
        val density = AppInfoUtils.getApplication()!!.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // plus 0.5 gives 28 px.
        return (dp * density + 0.5f).toInt()
    }

    /**
     * True when there is no view, or the activity the view lives in is finishing or destroyed.
     */
    fun isActivityDestroyed(view: View?): Boolean {
        var context = view?.context ?: return true
        // A view's context may wrap its activity, so wrappers are unwrapped until an activity or a
        // plain context is reached.
        while (context !is Activity && context is ContextWrapper) {
            context = context.baseContext
        }
        // A context that never leads to an activity counts as alive, so the result is false.
        return context is Activity && (context.isFinishing || context.isDestroyed)
    }
}
