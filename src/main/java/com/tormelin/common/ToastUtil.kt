/*
 * Shows short toasts from anywhere in the app.
 */
package com.tormelin.common

import android.widget.Toast
import com.tormelin.shennong.utils.AppInfoUtils

object ToastUtil {

    /** Shows a short toast; an empty message shows nothing. */
    @JvmStatic
    fun showToast(msg: String?) {
        if (msg.isNullOrEmpty()) return
        // The application context lets this run without an activity at hand.
        Toast.makeText(AppInfoUtils.getApplication(), msg, Toast.LENGTH_SHORT).show()
    }
}
