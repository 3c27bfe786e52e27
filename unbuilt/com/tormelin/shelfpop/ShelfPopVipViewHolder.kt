/*
 * Builds and fills a purchase dialog panel for an SVIP item: gradient title, subtitle, corner
 * badge, a price button and an optional row of third-party payment ways. initView must run first,
 * because it sets viewBinding and thirdPayAdapter and wires the click handlers. attachDataToView
 * then copies the ChargeAlertVipData fields into the holder's mutable properties and chooses one
 * of two payment adapters through thirdNewStyle. After that it binds the pay ways and then the pay
 * info for the first way. Choosing another pay way rebinds the title area from a DTO that merges
 * the item with that way. The exposure and click reports read the item's sensors strings through
 * getters that turn null into empty text.
 */
package com.tormelin.shelfpop

import android.app.Activity
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View

import com.tormelin.R
import com.tormelin.analytics.AnalyticsHelper
import com.tormelin.analytics.ExposeHelper
import com.tormelin.analytics.SaConst
import com.tormelin.bookread.text.readfile.SimpleHGapItemDecorator
import com.tormelin.bookread.text.readfile.ThirdPayShelfVipAdapter
import com.tormelin.common.view.TextSpanUtil
import com.tormelin.databinding.ShelfPopSvipLayoutBinding
import com.tormelin.frame.dp
import com.tormelin.frame.inflate.DialogViewStubHolder
import com.tormelin.frame.window.TipWindow
import com.tormelin.frameutil.ActionUtil
import com.tormelin.frameutil.SpanUtil
import com.tormelin.LanguageConfig
import com.tormelin.localprice.LocalPriceHelper
import com.tormelin.mainutil.tutil.DimenUtil
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.pay.ThirdPayInfoV726Adapter
import com.tormelin.pay.shop.ShopPayUtil
import com.tormelin.tracking.TrackingParams
import com.tormelin.tracking.TrackingUtil
import com.tormelin.widgets.ColorUtil
import com.tormelin.widgets.GradientUtil
import com.tormelin.zone.adapter.AbsRecycleViewAdapter
import com.tormelin.zone.adapter.AbsRecycleViewHolder

import java.util.regex.Pattern

/**
 * Every view access goes through viewBinding, so doExpose, attachDataToView and the click handlers
 * all rely on initView having run first.
 */
class ShelfPopVipViewHolder(val context: Activity) :
    DialogViewStubHolder<ChargeAlertVipData>(context, R.layout.shelf_pop_svip_layout) {

    /**
     * Assigned only in initView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewBinding: ShelfPopSvipLayoutBinding //SVIP信息

    /**
     * This and the three properties below are overwritten on each attachDataToView; trackPosition
     * is the exception, falling back to the item's value only when it is empty.
     */
    var svipItem: ProtocolData.StoreSvipDto? = null
    var payInfoList: ArrayList<ProtocolData.ThirdPayInfo>? = null
    var paySource: String? = null
    var trackPosition: String? = null

    private val element: SaConst.Element = SaConst.SHELF_POP_VIP

    /**
     * Decides which adapter feeds the list, selection, pay and tracking code, so it must be set
     * before the adapter is assigned in attachDataToView.
     */
    var thirdNewStyle = false
    var thirdSensorsData: String? = ""

    lateinit var thirdPayAdapter: ThirdPayShelfVipAdapter

    /**
     * Lazy, so the adapter is only built once the new style first reads it; popupStyle is set
     * before it is returned.
     */
    private val third726Adapter: ThirdPayInfoV726Adapter by lazy {
        val adapter = ThirdPayInfoV726Adapter(context, ThirdPayInfoV726Adapter.ViewSize.SMALL, true)
        adapter.popupStyle = true
        adapter
    }

    /**
     * Reports the SVIP exposure with isExpose true, then the recharge exposure, then ExposeHelper
     * with trackPosition, which stays null when neither the data nor the item supplied one.
     */
    override fun doExpose() {
        //上报弹唱里的内容曝光
        reportOperation(element.id, true)
        reportRechargeExposure()

        ExposeHelper.expose(trackPosition, null)
    }

    /**
     * 初始化View
     */
    override fun initView(contentView: View) {
        viewBinding = ShelfPopSvipLayoutBinding.bind(contentView)

        // Pill-shaped pay button with a 25dp radius.
        viewBinding.payBtn.background = GradientUtil.createGradient(
            viewBinding.payBtn.context,
            intArrayOf(Color.parseColor("#fce1a3"), Color.parseColor("#f3bc69")),
            GradientDrawable.Orientation.LEFT_RIGHT,
            0, 0, 25f.dp
        )

        GradientUtil.createGradient(
            viewBinding.cornerMark.context,
            intArrayOf(Color.parseColor("#f87e24"), Color.parseColor("#ff3355")),
            GradientDrawable.Orientation.LEFT_RIGHT,
            0,
            0,
            8f.dp
        ).let {
            // GradientDrawable takes x/y radius pairs in the order top-left, top-right,
            // bottom-right, bottom-left, so the badge is square only at its bottom-left corner.
            it.cornerRadii = floatArrayOf(
                8f.dp.toFloat(),
                8f.dp.toFloat(),
                8f.dp.toFloat(),
                8f.dp.toFloat(),
                8f.dp.toFloat(),
                8f.dp.toFloat(),
                0f,
                0f
            )
            viewBinding.cornerMark.background = it
        }

        GradientUtil.createGradient(
            viewBinding.bottomPanel.context,
            intArrayOf(Color.parseColor("#12100e"), Color.parseColor("#12100e")),
            GradientDrawable.Orientation.LEFT_RIGHT,
            0,
            0,
            15f.dp
        ).let {
            // Square top corners and 15dp bottom corners; both gradient colours are equal, so the
            // fill is flat.
            it.cornerRadii = floatArrayOf(
                0f,
                0f,
                0f,
                0f,
                15f.dp.toFloat(),
                15f.dp.toFloat(),
                15f.dp.toFloat(),
                15f.dp.toFloat()
            )
            viewBinding.bottomPanel.background = it
        }

        val itemDecoration = SimpleHGapItemDecorator(0, DimenUtil.dpToPx(20f), 0)
        viewBinding.payWayList.addItemDecoration(itemDecoration)

        // Must exist before attachDataToView, and before selThirdPayWay and reportThirdStyle read
        // it in the old style.
        thirdPayAdapter = ThirdPayShelfVipAdapter(context)

        //存在不同语言显示，可能产生的差异
        adjustTitleTextSizeByLangId()

        // The click report carries exposeData (the item's sensorsData) rather than clickData;
        // closing is left to the listener, if one is set.
        viewBinding.close.setOnClickListener {
            //发神策
            AnalyticsHelper.reportClick(
                it, element.id, TrackingParams.Builder().sensorsData(exposeData).build()
            )

            listener?.onClose()
        }

        //点击规则说明
        viewBinding.rule.setOnClickListener { view ->
            //充值说明
            svipItem?.let { item ->
                val text = item.ruleText
                // Only shown when svipItem is set; the window is 260dp wide and placed 2dp below
                // the tapped rule view.
                val window = TipWindow(context, text, true)
                window.setBackgroundColor(Color.parseColor("#4b4b4b"))
                window.width = DimenUtil.dpToPx(260F)
                window.setCornerRadius(DimenUtil.dpToPx(5F))
                window.showBelow(view, 0, DimenUtil.dpToPx(2F))
            }
        }

        // If the selected way has a non-empty payParam, a direct third-party pay starts. Otherwise
        // the handler builds an action from the item and runs it against contentView. For example,
        // an empty payInfoList leaves no selection, so the action path runs.
        viewBinding.payBtn.setOnClickListener {
            //点击计费
            svipItem?.let { item ->
                reportOperation(element.id, false)

                val pay = selThirdPayWay
                if (pay != null && !TextUtils.isEmpty(pay.payParam)) {
                    ShopPayUtil.startThirdPay(context, item, pay, paySource, element)
                } else {
                    val action = ShopPayUtil.createNdAction(svipItem, paySource, element)
                    ActionUtil.doAction(contentView, action)
                }
            }
        }
    }

    /**
     * The size is in sp, converted to px: langId 7 gives 33sp, 12 gives 39sp and any other id
     * gives 35sp.
     */
    private fun adjustTitleTextSizeByLangId() {
        val langId = LanguageConfig.langId
        val size = if (langId == 7) {
            33f
        } else if (langId == 12) {
            39f
        } else {
            35f
        }
        viewBinding.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtil.spToPx(size))
    }

    /**
     * 支付信息
     */
    private fun bindPayInfo(info: ProtocolData.ThirdPayInfo?) {
        // Either early return leaves every view as it was, the button text included.
        val dtoItem = svipItem ?: return
        val data = ShopPayUtil.mergePayInfo(dtoItem, info) ?: return

        //标题部分
        viewBinding.title.text = data.title
        // Posted so that it runs after layout, when measuredWidth and measuredHeight are known;
        // before that both are 0 and the gradient would collapse. The shader runs diagonally from
        // the top-left to the bottom-right, darker gold at 20% and 80% and lighter at 49%.
        viewBinding.title.post {
            val titleGradient =
                LinearGradient(
                    0f, 0f, viewBinding.title.measuredWidth.toFloat(),
                    viewBinding.title.measuredHeight.toFloat(),
                    intArrayOf(
                        Color.parseColor("#ffc55f"),
                        Color.parseColor("#fff4b8"),
                        Color.parseColor("#ffc55f")
                    ),
                    floatArrayOf(0.2f, 0.49f, 0.8f),
                    Shader.TileMode.CLAMP
                )
            viewBinding.title.paint.shader = titleGradient
            viewBinding.title.postInvalidate()
        }

        //副标题部分
        if (!data.subTitle.isNullOrEmpty()) {
            // subTitleIsPrice means the text is localised as a price using the item id and code.
            val subTitle =
                if (data.subTitleIsPrice) LocalPriceHelper.getPriceText(
                    data.subTitle,
                    data.itemId,
                    data.code
                ) else
                    data.subTitle
            viewBinding.subTitle.text = TextSpanUtil.createColorText(
                context,
                subTitle,
                Color.parseColor("#fff1b2"), false, false, 0
            )
        }

        //角标
        viewBinding.cornerMark.visibility =
            if (TextUtils.isEmpty(data.cornerMark)) View.GONE else View.VISIBLE
        // The text is set even when the badge is hidden.
        viewBinding.cornerMark.text = data.cornerMark

        // Button text is built from svipItem itself, not from the merged data.
        updateBtnText()
    }

    /**
     * 支付方式
     */
    private fun bindPayWay() {
        // Uses the same adapter that attachDataToView set on the list, chosen by thirdNewStyle.
        val adapter = this.thirdAdapter
        adapter.setDataArray(payInfoList)
        // The row shows only with two or more ways. With exactly one way it is hidden and nothing
        // is reported, but that way is still selected below, so paying uses it.
        if (!payInfoList.isNullOrEmpty() && payInfoList!!.size > 1) {
            viewBinding.payWayList.visibility = View.VISIBLE
            reportThirdStyle(true)
        } else {
            viewBinding.payWayList.visibility = View.GONE
        }

        // The pay way comes from the clicked view's tag. Tapping the already selected way skips
        // rebinding and only sends the click report.
        val payWayClick: (View) -> Unit = {
            (it.tag as? ProtocolData.ThirdPayInfo)?.let { item ->
                if (!adapter.isSelected(item)) {
                    adapter.setSelectItem(item)
                    adapter.notifyDataSetChanged()
                    bindPayInfo(item)
                }
                reportThirdStyle(false)
            }
        }
        adapter.setItemClickListener(payWayClick)

        // The default selection is the first entry, which matches the bindPayInfo call for index 0
        // in attachDataToView.
        payInfoList?.let {
            if (it.isNotEmpty()) adapter.setSelectItem(it[0])
        }
    }

    /**
     * Returns activeData.actLeftTime when it is positive. A null item, null activeData, zero or a
     * negative value all give 0.
     */
    private val actLeftTime: Int
        get() {
            return if (svipItem?.activeData?.actLeftTime != null && svipItem?.activeData?.actLeftTime!! > 0) {
                svipItem?.activeData?.actLeftTime!!
            } else {
                0
            }
        }

    /**
     * This getter and the two below return "" for a null item or for a null or empty string.
     */
    private val clickData: String
        get() {
            return svipItem?.eleSensorsData.let {
                if (it.isNullOrEmpty()) "" else it
            }
        }

    private val exposeData: String
        get() {
            return svipItem?.sensorsData.let {
                if (it.isNullOrEmpty()) "" else it
            }
        }

    private val rechargeSensorsData: String
        get() {
            return svipItem?.rechargeSensorsData.let {
                if (it.isNullOrEmpty()) "" else it
            }
        }

    /**
     * Returns the first selected entry of the active adapter, or null when nothing is selected;
     * the cast assumes the entries are ThirdPayInfo.
     */
    private val selThirdPayWay: ProtocolData.ThirdPayInfo?
        get() {
            return if (thirdNewStyle) {
                if (third726Adapter.selectItems != null && third726Adapter.selectItems.isNotEmpty()) {
                    third726Adapter.selectItems[0] as ProtocolData.ThirdPayInfo
                } else {
                    null
                }
            } else {
                if (thirdPayAdapter.selectItems != null && thirdPayAdapter.selectItems.isNotEmpty()) {
                    thirdPayAdapter.selectItems[0] as ProtocolData.ThirdPayInfo
                } else {
                    null
                }
            }
        }

    /**
     * Both adapters are exposed through their shared base type, so bindPayWay can set data,
     * selection and click handling on either one.
     */
    private val thirdAdapter: AbsRecycleViewAdapter<ProtocolData.ThirdPayInfo, out AbsRecycleViewHolder<ProtocolData.ThirdPayInfo?>?>
        get() {
            if (thirdNewStyle) {
                return third726Adapter
            }
            return thirdPayAdapter
        }

    /**
     * Runs after svipItem is assigned and fills trackPosition only when the caller gave none.
     */
    private fun initTrackPosition() {
        if (trackPosition.isNullOrEmpty()) {
            trackPosition = svipItem?.trackPosition
        }
    }

    /**
     * 上报操作行为
     */
    private fun reportOperation(elementId: String, isExpose: Boolean) {
        // Sends both the click data and the expose data together with the remaining activity time;
        // isExpose tells the helper which kind of event this is.
        AnalyticsHelper.reportSvipOperation(
            viewBinding.root,
            null,
            actLeftTime,
            clickData,
            exposeData,
            elementId,
            isExpose
        )
    }

    /**
     * 上报充值行为
     */
    private fun reportRechargeExposure() {
        AnalyticsHelper.reportRechargeExposure(viewBinding.root, actLeftTime, rechargeSensorsData, element.id)
    }

    /**
     * The old style hands reporting to ShopPayUtil with the element's trackId. The new style
     * builds its own SVIP_RECHARGE event: on click it adds "zffs" with the selected channel, then
     * it appends thirdSensorsData and sends it as element_expose or element_click.
     */
    private fun reportThirdStyle(isExpose: Boolean) {
        if (!thirdNewStyle) {
            ShopPayUtil.reportPayWay(thirdPayAdapter, element.trackId, isExpose)
            return
        }

        val elementId = SaConst.SVIP_RECHARGE.id
        val json = TrackingUtil.createElementJson(elementId)
        if (!isExpose) {
            val thirdPayInfo = selThirdPayWay
            if (thirdPayInfo != null) {
                json["zffs"] = thirdPayInfo.payment_Channel
            }
        }

        TrackingUtil.appendParams(
            json,
            TrackingParams.Builder().sensorsData(thirdSensorsData).build()
        )
        TrackingUtil.trackEvent(context, if (isExpose) "element_expose" else "element_click", json)
    }

    private fun updateBtnText() {
        // bindPayInfo only calls this after its own svipItem check; an empty btnText returns early
        // and leaves the button as it was.
        with(svipItem!!) {
            if (TextUtils.isEmpty(btnText)) return
            val builder = SpannableStringBuilder()
            val sp = SpanUtil.Style()
            sp.relativeSize = 1.5F
            sp.textStyle = Typeface.BOLD

            // Any run of digits, optionally negative, marks btnText as a price, which is then
            // localised and styled by integerSpan. For example, "Pay 9.99" finds "9" and takes the
            // price path, while "Subscribe" takes the plain path, where the whole text is 1.5x
            // size and bold.
            val pattern: Pattern = Pattern.compile("-?\\d+")
            val priceStyle = if (pattern.matcher(btnText).find()) {
                SpanUtil.integerSpan(
                    LocalPriceHelper.getPriceText(btnText, itemId, code),
                    sp,
                    -1
                )
            } else {
                val len = btnText.length
                SpannableString(btnText).apply {
                    setSpan(
                        RelativeSizeSpan(sp.relativeSize),
                        0,
                        len,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    setSpan(
                        StyleSpan(sp.textStyle),
                        0,
                        len,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            builder.append(priceStyle)

            // The original price goes on a second line, struck through, in brown at 60% alpha and
            // 12sp.
            if (!TextUtils.isEmpty(originalTitle)) {
                builder.append("\n")
                val priceText = LocalPriceHelper.getPriceText(
                    originalTitle,
                    itemId,
                    code,
                    originalTitleFloat,
                    price
                )
                val secondPart = SpannableString(priceText).apply {
                    setSpan(
                        StrikethroughSpan(),
                        0,
                        priceText!!.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    setSpan(
                        ForegroundColorSpan(
                            ColorUtil.withAlpha(
                                Color.parseColor("#783e18"),
                                0.6F
                            )
                        ),
                        0,
                        priceText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    setSpan(
                        AbsoluteSizeSpan(DimenUtil.spToPx(12f).toInt()),
                        0,
                        priceText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                builder.append(secondPart)
            }
            viewBinding.payBtn.text = builder
        }
    }

    /**
     * Runs in a fixed order: fields, list adapter, track position, pay ways (which set the default
     * selection), then pay info. An empty list passes null, so the title is bound from the item
     * merged with no pay way.
     */
    override fun attachDataToView(
        parentView: View?,
        data: ChargeAlertVipData
    ) {
        svipItem = data.item
        payInfoList = data.payInfoList
        paySource = data.paySource
        thirdNewStyle = data.thirdNewStyle
        thirdSensorsData = data.thirdSensorsData

        if (thirdNewStyle) {
            viewBinding.payWayList.adapter = third726Adapter
        } else {
            viewBinding.payWayList.adapter = thirdPayAdapter
        }

        initTrackPosition()

        bindPayWay()
        bindPayInfo(
            if (payInfoList.isNullOrEmpty()) null else payInfoList?.get(0)
        )
    }
}
