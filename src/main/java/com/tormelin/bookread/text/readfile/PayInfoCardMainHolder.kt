package com.tormelin.bookread.text.readfile

import android.view.View
import android.view.ViewStub
import androidx.core.content.ContextCompat
import com.tormelin.R
import com.tormelin.common.view.CountdownView
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.tracking.TrackingData
import com.tormelin.tracking.TrackingHelper
import com.tormelin.widgets.CustomCountDowView

/**
 * A card's main block: the countdown of the card's offer. It counts from the exposure on; its
 * end goes to countdownListener, and a card that comes after the end starts it again.
 */
class PayInfoCardMainHolder(
    stub: ViewStub, private val countdownListener: CountdownView.OnCountdownListener<CustomCountDowView>
) {

    private val countdown = stub.inflate() as CustomCountDowView
    private var cardInfo: ProtocolData.CardInfo? = null
    private var exposed = false
    private var running = false

    init {
        countdown.countdownListener = object : CountdownView.OnCountdownListener<CustomCountDowView> {
            override fun onTick(view: CustomCountDowView?, leftTime: Long) {
                countdownListener.onTick(view, leftTime)
            }

            override fun onTimeUpdate(view: CustomCountDowView?, leftTime: Long) {
                countdownListener.onTimeUpdate(view, leftTime)
            }

            override fun onEnd(view: CustomCountDowView?) {
                running = false
                countdownListener.onEnd(view)
            }
        }
    }

    /**
     * The look of the block: STYLE_RETURN_PUSH for the return-push dialog, else the shelf dialog's.
     */
    fun setShowStyle(style: Int) {
        val color = if (style == STYLE_RETURN_PUSH) R.color.return_push_card_countdown else R.color.pay_info_card_countdown
        countdown.setTextColor(ContextCompat.getColor(countdown.context, color))
    }

    fun updateCardInfo(cardInfo: ProtocolData.CardInfo?) {
        this.cardInfo = cardInfo
        if (exposed && !running) {
            startCountdown()
        }
    }

    /**
     * The block is on screen: reports its exposure and starts the countdown.
     */
    fun expose() {
        exposed = true
        val data = TrackingHelper.createElementData(ELEMENT_ID)
        TrackingHelper.appendCustomData(data, TrackingData.Builder().setSensorsData(cardInfo?.sensorsData).build())
        TrackingHelper.trackEvent(countdown.context, "element_expose", data)
        startCountdown()
    }

    /**
     * Counts down the card's time left; without time left the countdown is hidden.
     */
    private fun startCountdown() {
        val leftTime = cardInfo?.activeData?.actLeftTime ?: 0
        if (leftTime <= 0) {
            countdown.visibility = View.GONE
            return
        }
        countdown.visibility = View.VISIBLE
        running = true
        countdown.start(leftTime.toLong())
    }

    companion object {
        const val STYLE_RETURN_PUSH = 2
        private const val ELEMENT_ID = "pay_info_card_main"
    }
}
