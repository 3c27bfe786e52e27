/*
 * setChargeItem shows an item and may restart the countdown, and startCountDown counts for the
 * current item's offer. When the countdown ends, the holder asks the listener for a fresh offer.
 * The started flag and countedData decide whether a newly set item begins a new count.
 */
package com.tormelin.returnpush

import android.view.View
import android.view.ViewStub
import android.widget.TextView
import com.tormelin.R
import com.tormelin.common.view.CountdownView
import com.tormelin.frame.FrameUtil
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.widgets.CustomCountDowView

/**
 * The coin block of the return-push coin dialog: the item's price title and the countdown of its
 * offer. When the countdown ends, the listener reloads the offer by its costKey.
 */
class ReturnPushCoinHolder(stub: ViewStub, private val listener: ReturnPushCoinDialog.OnDataSelete) {

    /**
     * Inflating consumes the stub, so each holder needs a stub of its own that has not been
     * inflated yet.
     */
    private val view: View = stub.inflate()
    /**
     * The !! makes a layout without these views fail when the holder is made.
     */
    private val titleText = view.findViewById<TextView>(R.id.coin_title)!!
    private val countdown = view.findViewById<CustomCountDowView>(R.id.coin_countdown)!!
    private var chargeItem: ProtocolData.ChargeItem_3707? = null
    private var started = false
    /**
     * The offer the last count was started for, compared by identity.
     */
    private var countedData: ProtocolData.ActiveData? = null

    init {
        countdown.countdownListener = object : CountdownView.OnCountdownListener<CustomCountDowView> {
            override fun onTick(view: CustomCountDowView?, leftTime: Long) {}

            override fun onTimeUpdate(view: CustomCountDowView?, leftTime: Long) {}

            override fun onEnd(view: CustomCountDowView?) {
                // A countdown whose activity is closing or gone asks for nothing.
                if (FrameUtil.isActivityDestroyed(view)) return
                view?.visibility = View.GONE
                // Uses the item shown when the count ends, and its costKey may be null.
                listener.onCountDownFinish(2, chargeItem?.activeData?.costKey)
            }
        }
    }

    /**
     * Shows item; once the countdown has been started, an item of another offer (activeData) that
     * comes after its end starts it again.
     */
    fun setChargeItem(item: ProtocolData.ChargeItem_3707?) {
        chargeItem = item
        titleText.text = item?.title
        // Say offer A has ended and the reload sets an item with a new ActiveData: counting starts
        // again. The same ActiveData object, a count still running, or no count started yet leaves
        // the countdown alone.
        if (started && !countdown.isRunning && item?.activeData !== countedData) {
            startCountDown()
        }
    }

    /**
     * Counts down the item's time left; without time left the countdown is hidden.
     */
    fun startCountDown() {
        started = true
        countedData = chargeItem?.activeData
        countdown.start((chargeItem?.activeData?.actLeftTime ?: 0).toLong())
    }
}
