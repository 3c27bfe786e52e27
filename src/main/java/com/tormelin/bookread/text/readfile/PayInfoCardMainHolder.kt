/*
 * Drives the countdown of an offer card's main block. The ViewStub is inflated once, in the
 * constructor, into a CustomCountDowView. updateCardInfo stores the card, and expose marks the
 * block seen, reports the exposure and starts counting from the card's offer. Each start records
 * which offer it counted, so a later card restarts the countdown only when it brings a different
 * offer object.
 */
package com.tormelin.bookread.text.readfile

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
 * end goes to countdownListener, and a card of another offer (activeData) that comes after the end
 * starts it again.
 */
class PayInfoCardMainHolder(
    stub: ViewStub, countdownListener: CountdownView.OnCountdownListener<CustomCountDowView>
) {

    /**
     * A ViewStub inflates only once, so each stub backs one holder.
     */
    private val countdown = stub.inflate() as CustomCountDowView
    private var cardInfo: ProtocolData.CardInfo? = null
    private var exposed = false
    /**
     * The offer object the last countdown started from, compared by identity.
     */
    private var countedData: ProtocolData.ActiveData? = null

    init {
        countdown.countdownListener = countdownListener
    }

    /**
     * The look of the block: STYLE_RETURN_PUSH colours the countdown for the return-push dialog.
     */
    fun setShowStyle(style: Int) {
        if (style == STYLE_RETURN_PUSH) {
            countdown.setTextColor(ContextCompat.getColor(countdown.context, R.color.return_push_card_countdown))
        }
    }

    fun updateCardInfo(cardInfo: ProtocolData.CardInfo?) {
        this.cardInfo = cardInfo
        // Before the first expose a card is only stored. Example: after the countdown ends, a card
        // whose activeData is a new object restarts it, while the same object does not. A running
        // countdown is not restarted here.
        if (exposed && !countdown.isRunning && cardInfo?.activeData !== countedData) {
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
        countedData = cardInfo?.activeData
        // A card without an offer or time left passes 0, which CountdownView.start answers by
        // hiding the view.
        countdown.start((cardInfo?.activeData?.actLeftTime ?: 0).toLong())
    }

    companion object {
        const val STYLE_RETURN_PUSH = 2
        private const val ELEMENT_ID = "pay_info_card_main"
    }
}
