/*
 * Shows a payment-offer card and keeps its price text in step with the chosen payment channel.
 * attachDataToView stores the DTO's card and channel list, fills the horizontal channel list,
 * styles the pay button and then calls selectPayInfo to render prices. A channel tap re-selects it
 * in the adapter and renders again; the pay button passes the card and the selected channel to
 * ShopHelper.pay. When the card countdown ends, BundleDataHelper reloads the data and
 * handeOnResponse3721Result swaps in the new card while keeping the same channel code where
 * possible. Exposure and click events read their sensors strings from the current cardInfo.
 */
package com.tormelin.returnpush

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.tormelin.R
import com.tormelin.analytics.SaConst
import com.tormelin.analytics.SaReporter
import com.tormelin.bookread.ndb.util.html.HtmlParser
import com.tormelin.bookread.text.ExitReadingPopupWindow
import com.tormelin.bookread.text.readfile.BookChapterInfo
import com.tormelin.bookread.text.readfile.PayInfoCardMainHolder
import com.tormelin.bookread.text.readfile.SimpleHGapItemDecorator
import com.tormelin.changdulib.util.StringHelper
import com.tormelin.common.NightModeUtil
import com.tormelin.common.view.CountdownView
import com.tormelin.databinding.ReturnPushCardLayoutBinding
import com.tormelin.frame.FrameUtil
import com.tormelin.frame.inflate.DialogViewStubHolder
import com.tormelin.frame.pay.PayUtils
import com.tormelin.frameutil.DrawableUtil
import com.tormelin.frameutil.SpanUtil
import com.tormelin.localprice.LocalPriceHelper
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.pay.ThirdPayInfoV726Adapter
import com.tormelin.pay.shop.ShopHelper
import com.tormelin.tracking.TrackingData
import com.tormelin.tracking.TrackingHelper
import com.tormelin.utilfile.view.ViewVisibilityUtil
import com.tormelin.widgets.ColorUtil
import com.tormelin.widgets.CustomCountDowView
import com.tormelin.widgets.DrawableFactory
import com.tormelin.zone.adapter.AbsRecycleViewAdapter
import com.tormelin.zone.adapter.AbsRecycleViewHolder
import com.tormelin.zone.ndaction.RequestPayNdAction
import java.lang.ref.WeakReference
import java.util.ArrayList

class ReturnPushCardViewHolder(val activity: Activity) :
    DialogViewStubHolder<ProtocolData.TagChargeInfoDto>(
        activity, R.layout.return_push_card_layout
    ) {
    /**
     * Set only in initView; selectPayInfo and attachDataToView return early while it is still
     * null.
     */
    private var layoutBinding: ReturnPushCardLayoutBinding? = null
    /**
     * The card currently shown. attachDataToView and handeOnResponse3721Result replace it, and
     * selectPayInfo replaces it with the result of ShopHelper.applyPayInfo. Every sensors getter
     * below reads from it.
     */
    private var cardInfo: ProtocolData.CardInfo? = null
    var payInfoList: ArrayList<ProtocolData.ThirdPayInfo>? = null
    var listener: ExitReadingPopupWindow.Listener? = null
    var payInfoCardMainHolder: PayInfoCardMainHolder? = null
    var bookChapterInfo: BookChapterInfo? = null
    var hGapItemDecorator: SimpleHGapItemDecorator? = null
    /**
     * Created on first access through thirdAdapter, so initView and attachDataToView share this
     * one instance.
     */
    private val third726Adapter by lazy { ThirdPayInfoV726Adapter(activity, ThirdPayInfoV726Adapter.ViewSize.LARGE, true) }
    /**
     * Attached as custom data to every THIRD_PAY_STYLE expose and click event.
     */
    var thirdSensorsData: String? = ""

    /**
     * Merges the chosen channel into cardInfo, pushes the merged card to the main card holder,
     * then rewrites the pay button text and the extra-percent badge. It runs with a null channel
     * when the list is empty, and applyPayInfo still receives that null.
     */
    private fun selectPayInfo(thirdPayInfo: ProtocolData.ThirdPayInfo?) {
        val binding = layoutBinding ?: return
        // Must come before updateCardInfo so the main card holder gets the merged card rather than
        // the previous one.
        cardInfo = ShopHelper.applyPayInfo(cardInfo, thirdPayInfo)
        payInfoCardMainHolder?.updateCardInfo(cardInfo)
        val cardInfo = cardInfo ?: return
        //支付信息
        if (!TextUtils.isEmpty(cardInfo.title)) {
            val priceText = LocalPriceHelper.getPriceText(
                cardInfo.title, cardInfo.itemId, cardInfo.code
            )
            var spanned: CharSequence = SpanUtil.floatSpan(activity, priceText, 1.5333333f, 0, 1)

            // The struck-through original price is drawn at 70% alpha of the button's current text
            // color. That is why attachDataToView sets the text color before calling this method.
            val color = binding.payButton.currentTextColor
            if (!StringHelper.isEmpty(cardInfo.originalTitle)) {
                val stringBuilder = SpannableStringBuilder(spanned)
                // The line break puts the original price on a second line under the current price.
                stringBuilder.append(HtmlParser.fromHtml("<br>", null, null))
                val originalPriceStyle = SpanUtil.SpanStyle()
                originalPriceStyle.strikeThrough = true
                originalPriceStyle.color = ColorUtil.withAlpha(color, 0.7f)
                originalPriceStyle.relativeSize = 0.8f
                val originalPriceText = LocalPriceHelper.getPriceText(
                    cardInfo.originalTitle,
                    cardInfo.itemId,
                    cardInfo.code,
                    cardInfo.originalTitleFloat,
                    cardInfo.price
                )
                spanned = stringBuilder.append(SpanUtil.htmlSpan(originalPriceText, null, originalPriceStyle, -1))
            }
            binding.payButton.text = spanned
        }
        // An empty extPercent hides the badge; otherwise it is restyled and shown on every call.
        if (TextUtils.isEmpty(cardInfo.extPercent)) {
            binding.extPercent.visibility = View.GONE
        } else {

            val style = SpanUtil.SpanStyle()
            style.textStyle = 1
            style.relativeSize = 1.3f
            binding.extPercent.text = SpanUtil.styledSpan(cardInfo.extPercent, style, -1)
            binding.extPercent.visibility = View.VISIBLE
        }
    }

    // Reloads the card data once the activity countdown has ended.
    private val dataSelectedListener = object : ReturnPushCoinDialog.OnDataSelete {
        // Only a weak reference goes into the pending request, so an outstanding load does not
        // keep this holder alive.
        override fun onCountDownFinish(type: Int, costKey: String?) {
            val weakReference = WeakReference(this@ReturnPushCardViewHolder)
            BundleDataHelper.loadData(
                costKey,
                type,
                0,
                CardDataResponseListener(weakReference)
            )
        }
    }

    /**
     * Nested, non-inner class that holds the holder weakly. It drops responses without a cardInfo
     * and responses that arrive after the holder has been collected.
     */
    class CardDataResponseListener(holder: WeakReference<ReturnPushCardViewHolder>) :
        BundleDataHelper.IDataResponse {
        private val mHolder = holder

        override fun loadComplete(response: ProtocolData.Response_3721?, type: Int) {
            if (response == null || response.cardInfo == null) return
            val holder = mHolder.get()
            holder?.handeOnResponse3721Result(response)
        }
    }

    /**
     * Exposes the lazy adapter through the generic adapter type, so the selection calls go through
     * AbsRecycleViewAdapter.
     */
    private val thirdAdapter: AbsRecycleViewAdapter<ProtocolData.ThirdPayInfo, out AbsRecycleViewHolder<ProtocolData.ThirdPayInfo>>
        get() {
            return third726Adapter
        }

    /**
     * The first selected item, or null when nothing is selected.
     */
    private val selThirdPayWay: ProtocolData.ThirdPayInfo?
        get() {
            var thirdPayInfo: ProtocolData.ThirdPayInfo? = null
            if (!thirdAdapter.selectItems.isNullOrEmpty()) {

                thirdPayInfo = thirdAdapter.selectItems[0]

            }

            return thirdPayInfo
        }

    private val actLeftTime: Int
        get() {
            // A missing card or activeData yields 0. Negative values are clamped to 0, so -5 is
            // reported as 0.
            val actLeft = cardInfo?.activeData?.actLeftTime ?: return 0
            return if (actLeft > 0) actLeft else 0
        }

    private val eleSensorsData: String
        get() {
            // Null and empty values both become "", so reporters never receive null.
            val eleSensorsData = cardInfo?.eleSensorsData
            return if (eleSensorsData.isNullOrEmpty()) "" else eleSensorsData
        }

    /**
     * On exposure this sends the operation event, the recharge exposure, the main card's own
     * exposure and the channel-style exposure.
     */
    override fun doExpose() {
        reportOperation(elementId, true)
        SaReporter.reportRechargeExpose(getContentView(), bookChapterInfo, actLeftTime, rechargeSensorsData, elementId)
        payInfoCardMainHolder?.expose()
        reportThirdStyle(true)
    }

    /**
     * Gives the id used in every report and is also passed to ShopHelper.pay as the source
     * element.
     */
    val element = SaConst.RETURN_PUSH_CARD
    private val elementId: String
        get() = element.id

    private val sensorsData: String
        get() {
            val sensorsData = cardInfo?.sensorsData
            return if (sensorsData.isNullOrEmpty()) "" else sensorsData
        }

    private val rechargeSensorsData: String
        get() {
            val sensorsData = cardInfo?.rechargeSensorsData
            return if (sensorsData.isNullOrEmpty()) "" else sensorsData
        }


    /**
     * An exposure event carries only thirdSensorsData. A click event also adds "zffs" with the
     * selected channel's payment_Channel, if a channel is selected.
     */
    private fun reportThirdStyle(expose: Boolean) {
        val elementData = TrackingHelper.createElementData(SaConst.THIRD_PAY_STYLE.id)
        if (!expose) {
            val selThirdPayWay = this@ReturnPushCardViewHolder.selThirdPayWay
            if (null != selThirdPayWay) {
                elementData.put("zffs", selThirdPayWay.payment_Channel)
            }
        }
        val customDataBuilder = TrackingData.Builder().setSensorsData(thirdSensorsData)
        TrackingHelper.appendCustomData(elementData, customDataBuilder.build())
        TrackingHelper.trackEvent(activity, if (expose) "element_expose" else "element_click", elementData)
    }

    private fun reportOperation(elementId: String, expose: Boolean) {
        SaReporter.reportOperation(
            getContentView(),
            bookChapterInfo,
            actLeftTime,
            eleSensorsData,
            sensorsData,
            elementId,
            expose
        )
    }

    /**
     * Binds the layout, applies day or night colors and wires the countdown, channel list, close
     * and pay listeners.
     */
    override fun initView(view: View) {
        layoutBinding = ReturnPushCardLayoutBinding.bind(view)
        val binding = layoutBinding ?: return
        // In night mode the pay button is dimmed to 0.6 alpha.
        binding.payButton.alpha = if (isDayMode()) 1f else 0.6f

        val bgColor = if (isDayMode()) Color.parseColor("#ffffff") else Color.parseColor("#252525")
        val radius = FrameUtil.dp2px(40f).toFloat()

        val drawable = DrawableFactory.createShape(
            binding.panelBg.context,
            bgColor,
            0,
            0, 0,
        )
        // GradientDrawable corner radii come in x,y pairs ordered top-left, top-right,
        // bottom-right, bottom-left, so only the two top corners are rounded.
        drawable.cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        binding.panelBg.background = drawable

        val textColor = if (isDayMode()) Color.parseColor("#c4a26d") else Color.parseColor("#787878")
        binding.closeButton.setImageDrawable(
            DrawableUtil.getTintedDrawable(
                textColor,
                R.drawable.icon_batch_buy_close
            )
        )
        binding.dayModeDecor.visibility = if (isDayMode()) View.VISIBLE else View.GONE
        NightModeUtil.setDayMode(view, isDayMode())
        // When the card countdown ends, the countdown view is hidden and a reload is requested
        // with type 2 and the costKey of the currently bound data.
        payInfoCardMainHolder = PayInfoCardMainHolder(binding.cardMain, object : CountdownView.OnCountdownListener<CustomCountDowView> {
            override fun onTick(view: CustomCountDowView?, leftTime: Long) {}

            override fun onTimeUpdate(view: CustomCountDowView?, leftTime: Long) {}

            override fun onEnd(view: CustomCountDowView?) {
                // Skips the reload once the view's activity is destroyed.
                if (FrameUtil.isActivityDestroyed(view)) return
                view?.visibility = View.GONE
                dataSelectedListener.onCountDownFinish(2, getData()?.cardInfo?.activeData?.costKey)
            }
        }).also {
            it.setShowStyle(2)
        }

        // Keeps the decorator so attachDataToView can later set the 15dp edge gap on it.
        hGapItemDecorator = SimpleHGapItemDecorator(0, FrameUtil.dp2px(20f), 0).also {
            layoutBinding?.payWayList?.addItemDecoration(it)
        }


        layoutBinding?.payWayList?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

        // Only views tagged with a ThirdPayInfo react. Tapping the channel that is already
        // selected does not re-render, but a click event is still reported.
        val onPayWayClick: (View) -> Unit = { itemView ->
            val thirdPayInfo = itemView.tag
            if (thirdPayInfo is ProtocolData.ThirdPayInfo) {
                val adapter = thirdAdapter
                if (!adapter.isSelected(thirdPayInfo)) {
                    adapter.setSelectItem(thirdPayInfo)
                    // Redraws every row so the old selection clears and the new one shows.
                    adapter.notifyDataSetChanged()
                    selectPayInfo(thirdPayInfo)
                }
                reportThirdStyle(false)
            }
        }
        thirdAdapter.setItemClickListener { onPayWayClick(it) }

        binding.closeButton.setOnClickListener { onCloseClick(it) }

        // Reports the click, registers a pay listener, sets the static pay scene and starts
        // payment with the first selected channel, or with null if none is selected.
        binding.payButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                reportOperation(elementId, false)
                PayUtils.setPaySuccessListener(PaySuccessHandler())
                RequestPayNdAction.payScene = "returnRecommend"
                val selThirdPayWay: ProtocolData.ThirdPayInfo? = if (thirdAdapter.selectItems.isEmpty()) {
                    null
                } else {
                    thirdAdapter.selectItems[0]
                }
                // mData is the bound DTO; handeOnResponse3721Result also writes the refreshed card
                // into it, so payment uses the latest card.
                val tagChargeInfoDto = mData
                val cardInfo = tagChargeInfoDto.cardInfo
                ShopHelper.pay(
                    activity, cardInfo, selThirdPayWay, tagChargeInfoDto?.paySource,
                    element
                )
            }
        })
    }

    /**
     * The card is shown only when the DTO carries a cardInfo.
     */
    override fun shouldShowView(data: ProtocolData.TagChargeInfoDto?) = data?.cardInfo != null

    /**
     * Stores the new data, preselects the first channel, sets the title and button style, then
     * renders prices through selectPayInfo.
     */
    override fun attachDataToView(view: View?, data: ProtocolData.TagChargeInfoDto) {
        payInfoList = data.payInfoList
        cardInfo = data.cardInfo
        thirdSensorsData = data.thirdSensorsData

        val adapter = thirdAdapter
        adapter.setDataArray(payInfoList)
        hGapItemDecorator?.setEdgeGap(FrameUtil.dp2px(15f))

        val binding = layoutBinding ?: return
        binding.payWayList.adapter = adapter

        // The first channel is preselected; an empty or null list leaves nothing selected.
        val selThirdPayWay: ProtocolData.ThirdPayInfo? = if ((payInfoList?.size?:0) > 0) {
             payInfoList?.get(0)
        } else {
            null
        }

        if (selThirdPayWay != null) {
            adapter.setSelectItem(selThirdPayWay)
        }
        val hasTitle = !StringHelper.isEmpty(data.title)
        ViewVisibilityUtil.setVisible(binding.title, hasTitle)
        if (hasTitle) {
            binding.title.text = data.title
        }

        // The channel list appears only when there is a choice, that is two or more entries.
        binding.payWayList.visibility =
            if (payInfoList.isNullOrEmpty() || payInfoList?.size==1) View.GONE else View.VISIBLE
        //支付信息
        cardInfo?.let { info ->
            val (startColor, endColor, textColor) =
                if (info.cardValidityType == 1) {
                    Triple(
                        Color.parseColor("#ffdbb9"),
                        Color.parseColor("#f0c293"),
                        Color.parseColor("#2c1802")
                    )
                } else {
                    Triple(
                        Color.parseColor("#faddae"),
                        Color.parseColor("#fbbc70"),
                        Color.parseColor("#030100")
                    )
                }
            binding.payButton.background = DrawableFactory.createGradient(
                binding.payButton.context,
                intArrayOf(startColor, endColor),
                GradientDrawable.Orientation.LEFT_RIGHT,
                0, 0,
                FrameUtil.dp2px(23.0f)
            )
            binding.payButton.setTextColor(textColor)
        }
        // Runs after setTextColor because selectPayInfo derives the original-price color from the
        // button's current text color.
        selectPayInfo(selThirdPayWay)

    }

    /**
     * Reports the close click with the card's sensorsData, then notifies closeListener if one is
     * set.
     */
    private fun onCloseClick(v: View) {
        val customDataBuilder = TrackingData.Builder().setSensorsData(sensorsData)
        SaReporter.reportClick(v, elementId, customDataBuilder.build())
        closeListener?.onClose()
    }

    /**
     * Keeps the user's channel across a refresh by matching its code. For example, if the selected
     * channel has code "A": a new list [B, A] keeps A, a new list [B, C] selects B, and with no
     * prior selection the first entry is selected.
     */
    private fun handeOnResponse3721Result(response: ProtocolData.Response_3721) {
        var curPayWay = selThirdPayWay
        var needUpdateCard = false
        // A null or empty new list keeps the old list and selection, but the card is still
        // re-rendered if a new cardInfo arrived.
        if (response.payInfoList == null || response.payInfoList!!.isEmpty()) {
            needUpdateCard = true
        } else {
            var newPayWay: ProtocolData.ThirdPayInfo? = null
            if (curPayWay != null) {
                // If several entries share the code, the last match wins.
                response.payInfoList!!.forEach {
                    if (it.code==curPayWay!!.code) {
                        newPayWay = it
                    }
                }
            }

            payInfoList = response.payInfoList

            val adapter = thirdAdapter
            adapter.setDataArray(payInfoList)
            // Uses the same rule as attachDataToView: the list is visible only with two or more
            // channels.
            layoutBinding?.payWayList?.visibility = if (payInfoList!!.size > 1) View.VISIBLE else View.GONE

            curPayWay = newPayWay ?: payInfoList!![0]

            if (curPayWay != null) {
                adapter.setSelectItem(curPayWay)
            }
            needUpdateCard = true
        }

        // Without a new cardInfo nothing is re-rendered, even if the channel list changed.
        if (response.cardInfo != null) {
            cardInfo = response.cardInfo
            mData.cardInfo = response.cardInfo
        } else {
            needUpdateCard = false
        }

        if (needUpdateCard) {
            selectPayInfo(curPayWay)
        }

    }

    /**
     * Pay callback registered on each pay click; onPayResult forwards to onSuccess whatever the
     * result.
     */
    class PaySuccessHandler : PayUtils.PaySuccessListener {
        override fun onCancel() {
        }

        override fun onPayResult(payResult: PayUtils.PayResult?) {
            onSuccess()
        }

        override fun onSuccess() {

        }
    }
}
