/*
 * Gives callers one check to run before they use an activity's window or fragments.
 */
package util

import android.app.Activity

object ActivityHelper {

    /** True when there is no activity, or it is finishing or destroyed. */
    @JvmStatic
    fun isDead(activity: Activity?) = activity == null || activity.isFinishing || activity.isDestroyed
}
