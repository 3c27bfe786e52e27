/*
 * Hidden views become GONE, not INVISIBLE, so they give up their layout space.
 */
package com.tormelin.utilfile.view

import android.view.View

object ViewVisibilityUtil {

    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
