/*
 * Shows a bookshelf coin-purchase dialog: a coin item, a horizontal list of payment methods, a
 * title, a rotated discount tag and a buy button whose price text depends on the selected method.
 * attachDataToView builds both list adapters, reads the style flag and tracking values from the
 * bound data, then selects the first method. Selecting a method goes through selectPayInfo, which
 * rewrites the bound item's price for that method and refreshes the coin holder, button, title and
 * tag. A countdown in the coin holder triggers a data request whose response replaces the method
 * list and item. The buy button then routes either to a third-party payment or to an action
 * handler, depending on whether the selected method has a payParam.
 */
package com.tormelin.shelfpop

import android.app.Activity
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import androidx.constraintlayout.widget.ConstraintSet
import com.tormelin.R
import com.tormelin.analytics.AnalyticsHelper
import com.tormelin.analytics.SaConst
import com.tormelin.analytics.TrackPositionHelper
import com.tormelin.bookread.ndb.util.html.HtmlUtil
import com.tormelin.bookread.text.readfile.SimpleHGapItemDecorator
import com.tormelin.bookread.text.readfile.ThirdPayShelfDialogCoinAdapter
import com.tormelin.databinding.ShelfDialogCoinLayoutBinding
import com.tormelin.frame.inflate.DialogViewStubHolder
import com.tormelin.frameutil.NdActionHandler
import com.tormelin.frameutil.SpanHelper
import com.tormelin.localprice.LocalPriceHelper
import com.tormelin.mainutil.tutil.DisplayUtil
import com.tormelin.netprotocol.ProtocolData.ChargeItem_3707
import com.tormelin.netprotocol.ProtocolData.Response_3721
import com.tormelin.netprotocol.ProtocolData.ThirdPayInfo
import com.tormelin.pay.ThirdPayInfoV726Adapter
import com.tormelin.pay.shop.ShopPayHelper
import com.tormelin.returnpush.BundleDataHelper
import com.tormelin.returnpush.ReturnPushCoinDialog
import com.tormelin.tracking.TrackingHelper
import com.tormelin.tracking.TrackingInfo
import com.tormelin.widgets.DrawableHelper
import com.tormelin.zone.adapter.AbsRecycleViewAdapter
import com.tormelin.zone.adapter.AbsRecycleViewHolder
import java.lang.ref.WeakReference

/**
 * Keeps two adapters fed with the same list and selection, so getThirdAdapter and
 * getSelThirdPayWay give consistent answers whichever style flag is set.
 */
class ShelfCoinDialogViewHolder(val activity: Activity) : DialogViewStubHolder<ChargeAlertCoinData>(
    activity, R.layout.shelf_dialog_coin_layout
) {
    var payInfoList: ArrayList<ThirdPayInfo>? = null
    private lateinit var layoutBinding: ShelfDialogCoinLayoutBinding

    /**
     * Created in attachDataToView, which must run before initPayWay, selectPayInfo or any click
     * handler touches it.
     */
    private lateinit var thirdAdapter: ThirdPayShelfDialogCoinAdapter
    /**
     * Lazy, but initPayWay always fills it, so it is created even when the old style is in use.
     */
    private val third726Adapter by lazy {
        ThirdPayInfoV726Adapter(activity, ThirdPayInfoV726Adapter.ViewSize.MEDIUM, true).apply {
            inDialog = true
        }
    }

    private fun getThirdAdapter(): AbsRecycleViewAdapter<ThirdPayInfo, out AbsRecycleViewHolder<ThirdPayInfo>> =
        if (thirdNewStyle) third726Adapter else thirdAdapter

    /**
     * Adds a 20dp gap decoration on every call, plus a 15dp edge gap in the new style. The list is
     * hidden when it has zero or one entries and shown for two or more. A single entry is still
     * selected by default, so a purchase uses it even though the user never sees it.
     */
    private fun initPayWay() {
        payInfoList = getData()?.payInfoList
        val spaceWidth = DisplayUtil.dpToPx(20f)
        val divideItemDecoration = SimpleHGapItemDecorator(0, spaceWidth, 0)
        layoutBinding.payWays.addItemDecoration(divideItemDecoration)
        if (thirdNewStyle) {
            val newLedgeWidth = DisplayUtil.dpToPx(15f)
            divideItemDecoration.setEdgeGap(newLedgeWidth)
        }
        thirdAdapter.setDataArray(payInfoList)
        third726Adapter.setDataArray(payInfoList)
        val thirdItems = payInfoList
        if (thirdItems.isNullOrEmpty()) {
            layoutBinding.payWays.visibility = View.GONE
        } else {
            if (thirdItems.size == 1) {
                layoutBinding.payWays.visibility = View.GONE
            } else {
                layoutBinding.payWays.visibility = View.VISIBLE
            }
        }
        //默认选中
        if (!thirdItems.isNullOrEmpty()) {
            thirdAdapter.setSelectItem(thirdItems[0])
            third726Adapter.setSelectItem(thirdItems[0])
        }
    }

    private lateinit var coinHolder: ShelfPopCoinHolder

    /**
     * Handed to the coin holder. When its countdown ends, it requests fresh data for the cost key
     * and type. The weak reference lets the holder be collected while the request is pending; a
     * late response is then dropped.
     */
    private val dataSelectedListener = object : ReturnPushCoinDialog.OnDataSelete {
        override fun onCountDownFinish(type: Int, costKey: String?) {
            val weak = WeakReference(this@ShelfCoinDialogViewHolder)
            BundleDataHelper.requestData(costKey, type, 0,
                object : BundleDataHelper.IDataResponse {
                    override fun loadComplete(response3721: Response_3721?, type: Int) {
                        weak.get()?.handeOnResponse3721Result(response3721, type)
                    }
                })
        }
    }

    /**
     * Keeps the user's method across a refresh by code, and the last match wins. For example, if
     * the selection has code A and the new list is [A1, B, A2], then A2 is selected. With no
     * match, the first new entry is selected. An empty or null new list leaves the old list and
     * selection in place. The item and UI are only refreshed when the response carries a
     * chargeItem.
     */
    private fun handeOnResponse3721Result(response3721: Response_3721?, type: Int) {
        if (response3721 == null) return
        var select: ThirdPayInfo? = getSelThirdPayWay()
        var current: ThirdPayInfo? = null
        if (!response3721.payInfoList.isNullOrEmpty()) {
            if (select != null) {
                // 取最后一个与当前选中方式code相同的支付方式
                response3721.payInfoList.forEach { info ->
                    if (info.code == select?.code) current = info
                }
            }
            payInfoList = response3721.payInfoList
            thirdAdapter.setDataArray(payInfoList)
            third726Adapter.setDataArray(payInfoList)
            // Safe to force here because the branch only runs for a non-empty list.
            current = current ?: payInfoList!![0]
            current?.let {
                thirdAdapter.setSelectItem(it)
                third726Adapter.setSelectItem(it)
            }
        }
        select = current ?: select
        response3721.chargeItem?.let {
            base?.item = it
            selectPayInfo(select)
        }
    }

    private val element = SaConst.SHELF_COIN_DIALOG

    var paySource: String? = ""

    var trackPosition: String? = ""

    var thirdSensorsData: String? = ""

    private fun initTrackPosition() {
        // True for both null and empty, so a position set by the caller before attach is kept and
        // only a missing one is taken from the data.
        if (trackPosition?.isEmpty() != false) {
            trackPosition = base?.trackPosition
        }
    }

    private fun initPaySource() {
        paySource = base?.paySource
    }

    // 为true时使用V726样式的支付方式列表
    var thirdNewStyle = false

    private fun initPayStyle() {
        base?.let {
            thirdNewStyle = it.thirdNewStyle
        }
    }

    private fun initPayStyleSensorsData() {
        base?.let {
            thirdSensorsData = it.thirdSensorsData
        }
    }

    /**
     * The style flag must be read first because it decides which adapter receives clicks and is
     * attached to the list. The coin holder must exist before the final selectPayInfo binds it.
     */
    override fun attachDataToView(view: View?, base: ChargeAlertCoinData?) {
        initPayStyle()
        initPayStyleSensorsData()
        coinHolder = ShelfPopCoinHolder(layoutBinding.coinGroup, dataSelectedListener)
        thirdAdapter = ThirdPayShelfDialogCoinAdapter(activity)
        // Relies on each item view carrying its ThirdPayInfo as the view tag. Tapping the already
        // selected method changes nothing, but the click is still reported.
        val payInfoClick: (View) -> Unit = {
            val thirdInfo: ThirdPayInfo? = it.tag as? ThirdPayInfo
            thirdInfo?.let { third ->
                getThirdAdapter().run {
                    if (!isSelected(third)) {
                        setSelectItem(third)
                        notifyDataSetChanged()
                        selectPayInfo(third)
                    }
                }
                reportThirdStyle(false)
            }
        }
        // The old adapter always gets the listener; the new-style adapter only gets it when it is
        // the one shown.
        thirdAdapter.setItemClickListener {
            payInfoClick.invoke(it)
        }
        if (thirdNewStyle) {
            third726Adapter.setItemClickListener {
                payInfoClick.invoke(it)
            }
            layoutBinding.payWays.adapter = third726Adapter
        } else {
            layoutBinding.payWays.adapter = thirdAdapter
        }
        initPayWay()
        initPaySource()
        initTrackPosition()
        // Passes null when there are no methods, so the item is bound without a third-party price
        // applied.
        selectPayInfo(payInfoList?.takeIf { it.isNotEmpty() }?.get(0))
    }

    /**
     * ShopPayHelper.applyThirdPayInfo rewrites the item for the chosen method before anything is
     * drawn. The title, button and tag therefore all reflect the new price.
     */
    private fun selectPayInfo(thirdInfo: ThirdPayInfo?) {
        val chargeBaseData = getData()
        chargeBaseData?.item = ShopPayHelper.applyThirdPayInfo(chargeBaseData?.item, thirdInfo)
        coinHolder.bind(chargeBaseData?.item)
        updateBtnText()
        updateTitle()
        updateDisTv()
    }

    override fun initView(view: View) {
        layoutBinding = ShelfDialogCoinLayoutBinding.bind(view)
        // Gives the button a fixed color with a 23dp corner radius.
        layoutBinding.btnBuy.background = DrawableHelper.createRoundRect(
            layoutBinding.btnBuy.context, Color.parseColor("#fb5a9c"), 0, 0, DisplayUtil.dpToPx(23f)
        )
        // The click is reported before payment starts. A missing selection or an empty payParam
        // sends the purchase through toGooglePay; otherwise the selected third-party method is
        // used.
        layoutBinding.btnBuy.setOnClickListener {
            val elementId = element.id
            reportOperation(elementId, false)
            val selWay: ThirdPayInfo? = getSelThirdPayWay()
            if (selWay == null || TextUtils.isEmpty(selWay.payParam)) {
                toGooglePay(it)
            } else {
                toThirdPay(selWay)
            }
        }
        layoutBinding.close.setOnClickListener {
            // Reports the close click with the item's exposure data, then notifies closeListener
            // if one is set.
            AnalyticsHelper.reportClick(it, element.id, TrackingInfo.Builder().setSensorsData(getExposeData()).build())
            closeListener?.onClose()
        }
    }

    private fun toThirdPay(selWay: ThirdPayInfo) {
        // Does nothing when the coin holder has no item, so the button gives no feedback in that
        // case.
        if (coinHolder.getData() != null) {
            ShopPayHelper.payWithThird(
                activity,
                coinHolder.getData() as ChargeItem_3707,
                selWay,
                paySource,
                element
            )
        }
    }

    private fun getTitleText(): String? {
        return base?.title
    }

    private fun updateTitle() {
        layoutBinding.titleTv.text = getTitleText()
    }

    /**
     * The second value is always true here, so updateDisTv always takes the right-anchored,
     * 20-degree layout.
     */
    private fun getDisText(): Pair<String?, Boolean> {
        return Pair(base?.item?.tipStr, true)
    }

    private fun updateDisTv() {
        // Defaults to gift style when there is no item. The tag stays hidden in that case anyway,
        // because the tip text is then null.
        val isGift = base?.item?.let { it.isStyleTypeGift() } ?: true
        val pair = getDisText()
        val param = SpanHelper.SpanParam()
        param.textStyle = 1
        param.textSize = 1.3f
        layoutBinding.disTv.text = SpanHelper.createSpan(pair.first, param, -1)
        // Hidden when there is no tip text or the item is not gift style; the text is still set
        // before this check.
        if (pair.first.isNullOrEmpty() || !isGift) {
            layoutBinding.disTv.visibility = View.GONE
        } else {
            layoutBinding.disTv.visibility = View.VISIBLE
            if (pair.second) {
                // The constraints are cloned from the current root so that only the tag's anchors
                // change. The opposite horizontal side is cleared first so the new side is not
                // fighting an old one.
                ConstraintSet().apply {
                    clone(layoutBinding.root)
                    clear(layoutBinding.disTv.id, ConstraintSet.LEFT)
                    connect(
                        layoutBinding.disTv.id,
                        ConstraintSet.TOP,
                        layoutBinding.titleTv.id,
                        ConstraintSet.BOTTOM,
                        DisplayUtil.dpToPx(7f)
                    )
                    connect(
                        layoutBinding.disTv.id,
                        ConstraintSet.RIGHT,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.RIGHT,
                        DisplayUtil.dpToPx(30f)
                    )
                    applyTo(layoutBinding.root)
                    layoutBinding.disTv.rotation = 20f
                }
            } else {
                ConstraintSet().apply {
                    clone(layoutBinding.root)
                    clear(layoutBinding.disTv.id, ConstraintSet.RIGHT)
                    connect(
                        layoutBinding.disTv.id,
                        ConstraintSet.TOP,
                        layoutBinding.titleTv.id,
                        ConstraintSet.BOTTOM
                    )
                    connect(
                        layoutBinding.disTv.id,
                        ConstraintSet.LEFT,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.LEFT
                    )
                    applyTo(layoutBinding.root)
                    layoutBinding.disTv.rotation = -30f
                }
            }
        }
    }

    private fun updateBtnText() {
        // getBuyData returns the bound data typed as Any so this when can branch on its runtime
        // class; any other type leaves the button unchanged.
        when (val buyData = getBuyData()) {
            is ChargeAlertCoinData -> {
                val item = buyData.item ?: return
                val pair = LocalPriceHelper.getPriceText(
                    item.title,
                    item.itemId,
                    item.code
                )
                // With a straight-down discount, the old price uses the original amount and the
                // original minus the tip. For example, 9.99 with a 2.00 tip passes 9.99 and 7.99.
                val oldPair = item.straightDown?.run {
                    LocalPriceHelper.getPriceText(
                        item.title,
                        item.itemId,
                        item.code,
                        downOriginalPriceFloat,
                        downOriginalPriceFloat - downTipFloat
                    )
                }
                // The text is only replaced when the helper returns non-null, so a failed build
                // keeps the previous label.
                PriceTextHelper.buildPriceText(pair, oldPair)?.let {
                    layoutBinding.btnBuy.text = it
                }
            }

            is ChargeAlertBundleData -> {
                val item = buyData.item ?: return
                val currentPair = LocalPriceHelper.getPriceText(
                    item.title,
                    item.itemId,
                    item.code
                )
                var con: CharSequence = SpanHelper.floatSpan(activity, currentPair, 1.5333333f, 0, 1)
                // When there is an original title, the struck-through old price goes on a second
                // line in smaller text. The button grows to 50dp with 4dp bottom padding to fit
                // it; otherwise it stays 44dp with no padding.
                if (!item.originalTitle.isNullOrEmpty()) {
                    val oldPair = LocalPriceHelper.getPriceText(
                        item.originalTitle,
                        item.itemId,
                        item.code,
                        item.originalTitleFloat,
                        item.price
                    )
                    con = SpannableStringBuilder(con).apply {
                        append(HtmlUtil.fromHtml("<br>", null, null))
                        val param = SpanHelper.SpanParam()
                        param.isDeleteLine = true
                        param.deleteLineColor = Color.parseColor("#99ffffff")
                        param.textSize = 0.8f
                        append(
                            SpanHelper.createStyledSpan(oldPair, null, param, Color.WHITE)
                        )
                    }
                    layoutBinding.btnBuy.layoutParams.height = DisplayUtil.dpToPx(50f)
                    layoutBinding.btnBuy.setPadding(0, 0, 0, DisplayUtil.dpToPx(4f))
                } else {
                    layoutBinding.btnBuy.layoutParams.height = DisplayUtil.dpToPx(44f)
                    layoutBinding.btnBuy.setPadding(0, 0, 0, 0)
                }
                layoutBinding.btnBuy.text = con
            }
        }
    }

    /**
     * Returns the first selected entry of whichever adapter the style flag points at, or null when
     * nothing is selected.
     */
    private fun getSelThirdPayWay(): ThirdPayInfo? {
        return if (thirdNewStyle) {
            if (third726Adapter.getSelectItems().isNullOrEmpty()) null else third726Adapter.getSelectItems()[0]
        } else {
            if (thirdAdapter.getSelectItems()
                    .isNullOrEmpty()
            ) null else thirdAdapter.getSelectItems()[0]
        }
    }

    private fun getBuyData(): Any? = base

    /**
     * Any missing or non-positive remaining time is reported as 0.
     */
    private fun getActLeftTime() =
        if (base?.item?.activeData?.actLeftTime != null && base?.item?.activeData?.actLeftTime!! > 0) base?.item?.activeData?.actLeftTime!! else 0

    /**
     * Null and empty both become "" so the analytics calls always get a non-null string; the next
     * two helpers do the same.
     */
    private fun getClickData(): String {
        return base?.item?.eleSensorsData.let {
            if (it.isNullOrEmpty()) "" else it
        }
    }

    private fun getRechargeSensorsData(): String {
        return base?.item?.rechargeSensorsData.let {
            if (it.isNullOrEmpty()) "" else it
        }
    }

    private fun getExposeData(): String {
        return base?.item?.sensorsData.let {
            if (it.isNullOrEmpty()) "" else it
        }
    }

    /**
     * Reports element exposure, recharge exposure and pay-style exposure, then the track position
     * set up in initTrackPosition.
     */
    override fun doExpose() {
        val elementId = element.id
        reportOperation(elementId, true)
        reportRechargeExposure()
        reportThirdStyle(true)
        TrackPositionHelper.report(trackPosition, null)
    }

    private fun reportOperation(elementId: String, isExpose: Boolean) {
        AnalyticsHelper.reportElement(
            layoutBinding.root,
            null,
            getActLeftTime(),
            getClickData(),
            getExposeData(),
            elementId,
            isExpose
        )
    }

    private fun reportRechargeExposure() {
        AnalyticsHelper.reportRecharge(
            layoutBinding.root,
            getActLeftTime(),
            getRechargeSensorsData(),
            element.id
        )
    }

    /**
     * In the new style, a JSON event is built for the pay-style element, and only clicks add the
     * selected payment channel under "zffs". The old style delegates reporting to ShopPayHelper
     * with the old adapter.
     */
    private fun reportThirdStyle(isExpose: Boolean) {
        if (thirdNewStyle) {
            val json = TrackingHelper.createElementJson(SaConst.THIRD_PAY_STYLE.id)
            if (!isExpose) {
                val selWay: ThirdPayInfo? = getSelThirdPayWay()
                if (selWay != null) {
                    json!!.put("zffs", selWay.payment_Channel)
                }
            }
            TrackingHelper.appendTrackInfo(
                json,
                TrackingInfo.Builder().setSensorsData(thirdSensorsData).build()
            )
            TrackingHelper.trackEvent(
                activity,
                if (isExpose) "element_expose" else "element_click",
                json
            )
        } else {
            ShopPayHelper.reportThirdPayWay(
                thirdAdapter,
                element.title,
                isExpose
            )
        }
    }

    /**
     * Builds an action string from the coin item, or "" when there is no item, and lets
     * NdActionHandler act on it for the clicked view.
     */
    private fun toGooglePay(view: View?) {
        val info = coinHolder.getData() as ChargeItem_3707?
        val bisData = info?.let { ShopPayHelper.createNdAction(it, paySource, element) } ?: ""
        NdActionHandler.handle(
            view,
            bisData
        )
    }

}
