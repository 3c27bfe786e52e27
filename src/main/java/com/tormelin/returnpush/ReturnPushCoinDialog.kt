/*
 * Shows a full-screen, non-cancelable dialog for a ProtocolData.TagChargeInfoDto and closes it
 * when a payment succeeds. createAndShow sets the listener and flags, then hands the dialog to
 * DialogFragmentHelper, whose updater builds the view holder, binds the response and chapter info,
 * and attaches it. From onCreate to onDestroy the dialog is registered with PayUtils. A payment
 * success reports through ReadingReporter, dismisses the dialog and calls onConfirm then onExit,
 * while closing calls onCancel.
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

class ReturnPushCoinDialog :
        BaseDialogFragmentWithViewHolder<ProtocolData.TagChargeInfoDto, ReturnPushCoinViewHolder>(),
        PayUtils.PaySuccessListener {

    /**
     * Stays null until createAndShow sets it; every callback uses a safe call, so without one the
     * dialog just dismisses.
     */
    var listener: ExitReadingPopupWindow.Listener? = null

    interface OnDataSelete {
        fun onCountDownFinish(type: Int, costKey: String?)
    }

    override fun getDialogTag(): String {
        return TAG
    }

    override fun onClose() {
        dismissAllowingStateLoss()
        listener?.onCancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pairs with the removal in onDestroy; dropping either leaves this fragment registered
        // after destruction or never notified.
        PayUtils.addPaySuccessListener(this)
    }

    override fun onDestroy() {
        PayUtils.removePaySuccessListener(this)
        super.onDestroy()
    }

    override fun onSuccess() {
        // The view holder is attached only inside the helper's update callback, so it may still be
        // null and the report then gets null chapter info.
        val bookChapterInfo = viewHolder?.bookChapterInfo
        ReadingReporter.report(false, 48, bookChapterInfo)
        // Reported before the dismiss so it is still sent if dismiss throws. Allows state loss, so
        // a payment that succeeds after the activity has saved its state still reaches the listener.
        try {
            dismissAllowingStateLoss()
            listener?.onConfirm()
            listener?.onExit()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "return_coin_tag"

        @JvmStatic
        fun createAndShow(activity: AppCompatActivity, response: ProtocolData.TagChargeInfoDto,
                          listener: ExitReadingPopupWindow.Listener,
                          bookChapterInfo: BookChapterInfo?): BaseDialogFragment {

            val dialog = ReturnPushCoinDialog()

            dialog.listener = listener
            dialog.setNoTitle(true)
            dialog.setFullScreen(true)
            // The dialog is meant to be left through onClose or a payment success, not by back
            // presses or outside taps.
            dialog.isCancelable = false

            DialogFragmentHelper.show(activity, dialog, object : DialogFragmentHelper.DialogFragmentUpdater<ReturnPushCoinDialog> {

                override fun update(activity: FragmentActivity, dialogFragment: ReturnPushCoinDialog) {
                    // Uses the activity the helper passes in, not the one given to createAndShow;
                    // the dialog may be returned before this runs.
                    val viewHolder = ReturnPushCoinViewHolder(activity)
                    viewHolder.bind(response)
                    viewHolder.bookChapterInfo = bookChapterInfo
                    dialog.setViewHolder(viewHolder)
                }

            }, TAG)

            return dialog
        }
    }

}
