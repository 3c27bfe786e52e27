/*
 * Shows the tip text of a TipInfo in a dialog and runs a callback when the user confirms; the
 * companion show builds and shows the dialog in one call, Java callers included.
 */
package com.tormelin.welfare.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import com.tormelin.R

/**
 * Tells the user about a browse task before the outside page opens; confirm dismisses the dialog
 * and starts the task.
 */
class BrowseThirdPageTipDialog(
    activity: Activity,
    private val tipInfo: TipInfo,
    private val onConfirm: () -> Unit
) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.browse_third_page_tip_dialog)
        // The layout must hold views with these ids; a missing one throws here.
        findViewById<TextView>(R.id.browse_tip)!!.text = tipInfo.tip
        findViewById<TextView>(R.id.browse_confirm)!!.setOnClickListener {
            // Dismissing first means the dialog is already closing when onConfirm runs.
            dismiss()
            onConfirm()
        }
    }

    companion object {
        @JvmStatic
        fun show(activity: Activity, tipInfo: TipInfo, onConfirm: () -> Unit) {
            BrowseThirdPageTipDialog(activity, tipInfo, onConfirm).show()
        }
    }
}
