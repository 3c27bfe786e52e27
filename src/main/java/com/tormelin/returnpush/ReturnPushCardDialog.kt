/*
 * Shows a full-screen card dialog built from a TagChargeInfoDto and closes it when a payment
 * result arrives. createAndShow wires the exit-reading listener and hands construction of the view
 * holder to DialogFragmentHelper. From onCreate until onDestroy the dialog is registered with
 * PayUtils, so any pay result routes through onSuccess. That path reports the chapter, dismisses
 * the dialog, then calls onConfirm and onExit. Closing without paying dismisses the dialog and
 * calls onCancel instead.
 */
package com.tormelin.returnpush

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.tormelin.bookread.text.ExitReadingPopupWindow
import com.tormelin.bookread.text.ReadingReporter
import com.tormelin.bookread.text.readfile.BookChapterInfo
import com.tormelin.frame.dialogfragment.BaseDialogFragment
import com.tormelin.frame.dialogfragment.BaseDialogFragmentWithViewHolder
import com.tormelin.frame.dialogfragment.DialogFragmentHelper
import com.tormelin.frame.pay.PayUtils
import com.tormelin.netprotocol.ProtocolData

class ReturnPushCardDialog :
    BaseDialogFragmentWithViewHolder<ProtocolData.TagChargeInfoDto, ReturnPushCardViewHolder>(),
    PayUtils.PaySuccessListener {

    companion object {
        private const val TAG = "return_card_tag"

        /**
         * The listener is set before show so that pay and close callbacks can reach it. The view
         * holder is built inside the updater from the FragmentActivity the helper supplies, bound
         * to response, and only then attached.
         */
        @JvmStatic
        fun createAndShow(
            activity: AppCompatActivity,
            response: ProtocolData.TagChargeInfoDto,
            listener: ExitReadingPopupWindow.Listener,
            bookChapterInfo: BookChapterInfo?
        ): BaseDialogFragment {
            val dialog = ReturnPushCardDialog()
            dialog.listener = listener
            dialog.setFullScreen(true)
            dialog.touchOutsideCancelable = true
            dialog.setCancelable(false)
            DialogFragmentHelper.show(
                activity,
                dialog,
                object : DialogFragmentHelper.DialogFragmentUpdater<ReturnPushCardDialog> {
                    override fun update(activity: FragmentActivity, dialogFragment: ReturnPushCardDialog) {
                        val viewHolder = ReturnPushCardViewHolder(activity)
                        viewHolder.bind(response)
                        // Kept on the holder so that onSuccess can read it back for the report.
                        viewHolder.bookChapterInfo = bookChapterInfo
                        dialog.setViewHolder(viewHolder)
                    }
                },
                TAG
            )
            return dialog
        }
    }

    var listener: ExitReadingPopupWindow.Listener? = null
    override fun getDialogTag(): String {
        return TAG
    }

    override fun onViewReady() {

    }

    /**
     * The report runs before the try block, so it still happens if the dismiss throws. It reads
     * the chapter through a null-safe call because there may be no view holder.
     */
    override fun onSuccess() {
        val viewHolder = getViewHolder()
        ReadingReporter.report(false, 48, viewHolder?.bookChapterInfo)
        // Both callbacks run only if the dismiss does not throw first. It allows state loss, so a
        // payment that succeeds after the activity has saved its state still closes and reports.
        try {
            dismissAllowingStateLoss()
            listener?.onConfirm()
            listener?.onExit()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Registering here and unregistering in onDestroy keeps PayUtils from calling a destroyed
     * dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PayUtils.addPaySuccessListener(this)
    }

    override fun onDestroy() {
        PayUtils.removePaySuccessListener(this)
        super.onDestroy()
    }

    /**
     * payResult is not inspected: every notification is treated as a success.
     */
    override fun onPayResult(payResult: PayUtils.PayResult?) {
        onSuccess()
    }

    /**
     * Dismisses with state loss allowed, like onSuccess, but tells the listener only onCancel.
     */
    override fun onClose() {
        dismissAllowingStateLoss()
        listener?.onCancel()
    }

    interface OnDataSelete {
        fun onCountDownFinish(type: Int, costKey: String?)
    }
}
