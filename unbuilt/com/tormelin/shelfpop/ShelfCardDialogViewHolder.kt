/*
 * Shows a purchase card dialog that lists third-party payment methods and keeps the buy button,
 * title and discount badge in step with the method that is selected. initView binds the layout and
 * wires the countdown, buy and close buttons; it must run before attachDataToView, which creates
 * the payment adapter that the buy click and selThirdPayWay read. Every selection goes through
 * selectPayInfo, which replaces data.item and redraws the text views. When the countdown ends,
 * DataSelectedListener requests new data, and handeOnResponse3721Result merges the returned list
 * and card, keeping the same payment code selected where it can.
 */
package com.tormelin.shelfpop

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.tormelin.R
import com.tormelin.analytics.AnalyticsReporter
import com.tormelin.analytics.ExposureTracker
import com.tormelin.analytics.SaConst
import com.tormelin.bookread.ndb.util.html.HtmlUtil
import com.tormelin.bookread.text.readfile.BookChapterInfo
import com.tormelin.bookread.text.readfile.BookChapterInfoHelper
import com.tormelin.bookread.text.readfile.PayInfoCardMainHolder
import com.tormelin.bookread.text.readfile.SimpleHGapItemDecorator
import com.tormelin.changdulib.util.StringHelper
import com.tormelin.common.view.CountdownView
import com.tormelin.databinding.ShelfDialogCardLayoutBinding
import com.tormelin.frame.ViewStateHelper
import com.tormelin.frame.inflate.DialogViewStubHolder
import com.tormelin.frameutil.SpanHelper
import com.tormelin.localprice.LocalPriceHelper
import com.tormelin.mainutil.tutil.ScreenUtil
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.pay.ThirdPayInfoV726Adapter
import com.tormelin.pay.shop.ShopPayHelper
import com.tormelin.returnpush.BundleDataHelper
import com.tormelin.returnpush.ReturnPushCoinDialog
import com.tormelin.tracking.TrackingData
import com.tormelin.tracking.TrackingHelper
import com.tormelin.utilfile.view.ViewVisibilityUtil
import com.tormelin.widgets.CustomCountDowView
import com.tormelin.widgets.DrawableUtils
import java.lang.ref.WeakReference

internal class ShelfCardDialogViewHolder(private val activity: FragmentActivity) : DialogViewStubHolder<ChargeAlertBundleData>
    (activity, R.layout.shelf_dialog_card_layout) {
    /**
     * One listener is kept per holder; the countdown's onEnd calls it to ask for replacement data.
     */
    private val dataSeletedListener = DataSelectedListener()
    private var bookChapterInfo: BookChapterInfo? = null
    private var payInfoList: ArrayList<ProtocolData.ThirdPayInfo>? = null
    private var payInfoCardMainHolder: PayInfoCardMainHolder? = null
    private val element: SaConst.Element = SaConst.SHELF_CARD_DIALOG
    private lateinit var thirdAdapter: ThirdPayInfoV726Adapter
    private lateinit var layoutBinding: ShelfDialogCardLayoutBinding

    override fun initView(view: View) {
        bookChapterInfo = BookChapterInfoHelper.create(activity)
        layoutBinding = ShelfDialogCardLayoutBinding.bind(view)
        layoutBinding.contentLayout.background = DrawableUtils.createRoundRect(context, Color.WHITE, 0, 0, ScreenUtil.dpToPx(20f))
        payInfoCardMainHolder = PayInfoCardMainHolder(layoutBinding.countdownStub, object : CountdownView.CountdownListener<CustomCountDowView> {
            override fun onTick(view: CustomCountDowView?, time: Long) {
            }

            // Does nothing if the view is already invalid. Otherwise it hides the countdown and
            // requests new data with op type 2 and the current cost key, which may be null.
            override fun onEnd(view: CustomCountDowView?) {
                if (ViewStateHelper.isInvalid(view)) {
                    return
                }
                view?.visibility = View.GONE
                dataSeletedListener.onCountDownFinish(2, getData()?.item?.activeData?.costKey)
            }
        }).apply { setShowType(1) }
        layoutBinding.btnBuy.background = DrawableUtils.createGradient(layoutBinding.btnBuy.context, intArrayOf(
            Color.parseColor("#faddae"),
            Color.parseColor("#fbbc70")
        ), GradientDrawable.Orientation.TL_BR, 0,0, ScreenUtil.dpToPx(24f))
        layoutBinding.btnBuy.setOnClickListener {
            element.id.also { event ->
                reportOperation(event, false)
                // Pays with the current data.item and the first selected method, which is null
                // when the adapter has no selection.
                ShopPayHelper.pay(activity, data.item,
                    selThirdPayWay, data.paySource, element)
            }
        }
        layoutBinding.btnClose.setOnClickListener {
            element.id.also { event ->
                AnalyticsReporter.trackClick(it, event, TrackingData.Builder().setSensorsData(data.item?.sensorsData).build())
                closeListener?.onClose()
            }
        }
    }

    override fun attachDataToView(view: View?, data: ChargeAlertBundleData) {
        // A new adapter is built on each attach, so any earlier selection is dropped. initPayWay
        // below fills and preselects it.
        thirdAdapter = ThirdPayInfoV726Adapter(activity)
        thirdAdapter.setItemClickListener {
            // Clicking a method that is already selected does not rebind the card, but a click
            // event is still reported.
            if (it.tag is ProtocolData.ThirdPayInfo) {
                val payInfo = it.tag as ProtocolData.ThirdPayInfo
                if (!thirdAdapter.isSelected(payInfo)) {
                    thirdAdapter.setSelectItem(payInfo)
                    thirdAdapter.notifyDataSetChanged()
                    selectPayInfo(payInfo)
                }
                reportThirdStyle(false)
            }
        }
        layoutBinding.payWayList.also {
            it.adapter = thirdAdapter
        }
        initPayWay()
        // Binds with the first method, or with null when the list is empty. The button, title and
        // badge are refreshed in both cases.
        selectPayInfo(if (payInfoList.isNullOrEmpty()) null else payInfoList!![0])
    }

    private fun selectPayInfo(info: ProtocolData.ThirdPayInfo?) {
        val data = getData()
        // The item returned by applyPayInfo replaces data.item, and the update calls below all
        // read that replaced item.
        data.item = ShopPayHelper.applyPayInfo(data.item, info)
        payInfoCardMainHolder?.bindCardInfo(data.item)
        updateBtnText()
        updateTitle()
        updateDisTv()
    }

    /**
     * Clamps a missing or non-positive remaining time to 0, so -5 becomes 0 and 30 stays 30.
     */
    private val actLeftTime: Int
        get() {
            val left = data.item?.activeData?.actLeftTime
            return if (null == left || left <= 0) 0 else left
        }

    /**
     * The first selected adapter item, or null when nothing is selected.
     */
    private val selThirdPayWay: ProtocolData.ThirdPayInfo?
        get() {
            val items = thirdAdapter.selectItems
            return if (items.isNullOrEmpty()) null else items[0]
        }

    /**
     * A null response is ignored. Otherwise the adapter gets the new list, and the card is rebound
     * only when the response carries cardInfo.
     */
    private fun handeOnResponse3721Result(
        response: ProtocolData.Response_3721?,
        type: Int,
    ) {
        if (null == response) {
            return
        }

        var info = selThirdPayWay
        val list = response.payInfoList
        var selectedPayInfo: ProtocolData.ThirdPayInfo? = null
        if (!list.isNullOrEmpty()) {
            if (null != info) {
                // Looks for the previously selected payment code in the new list. If the code
                // appears more than once, the last match wins.
                for (item in list) {
                    if (item.code == info.code) {
                        selectedPayInfo = item
                    }
                }
            }
            payInfoList = response.payInfoList

            thirdAdapter.dataArray = payInfoList
            // The method list is shown only when there is more than one method to choose from.
            layoutBinding.payWayList.visibility = if (payInfoList!!.size > 1) View.VISIBLE else View.GONE

            // 选中指定支付方式，指定按钮文案
            if (null == selectedPayInfo) {
                // Falls back to the first method when the old code is missing from the new list or
                // nothing was selected.
                selectedPayInfo = payInfoList!![0]
            }
            if (null != selectedPayInfo) {
                thirdAdapter.setSelectItem(selectedPayInfo)
                info = selectedPayInfo
            }
        }
        // Without cardInfo the adapter still shows the new list, but data.item and the button text
        // are left as they were. If the returned list was empty, info is still the method that was
        // selected before.
        if (null != response.cardInfo) {
            data.item = response.cardInfo
            selectPayInfo(info)
        }
    }

    /**
     * Takes the method list from the bound data, replacing any value set through setPayInfoList.
     * It adds a gap decoration built from 24dp and 12dp values.
     */
    private fun initPayWay() {
        payInfoList = getData().payInfoList
        val margin = ScreenUtil.dpToPx(12f)
        val hMargin = ScreenUtil.dpToPx(24f)
        val itemDecorator = SimpleHGapItemDecorator(hMargin, margin, hMargin)
        layoutBinding.payWayList.addItemDecoration(itemDecorator)
        thirdAdapter.dataArray = payInfoList
        // Elvis binds tighter than the comparison here, so a null list counts as size 0 and the
        // list is hidden.
        if (payInfoList?.size ?: 0 > 1) {
            layoutBinding.payWayList.visibility = View.VISIBLE
        } else {
            layoutBinding.payWayList.visibility = View.GONE
        }
        if (!payInfoList.isNullOrEmpty()) {
            thirdAdapter.setSelectItem(payInfoList!![0])
        }
    }

    /**
     * Reports the card exposure, the recharge exposure, the payment-style exposure and then the
     * track position.
     */
    override fun doExpose() {
        reportOperation(element.id, true)
        reportRechargeExposure()
        reportThirdStyle(true)
        ExposureTracker.trackPosition(data.trackPosition, null)
    }

    /**
     * 曝光和点击
     */
    private fun reportOperation(event: String, isDispay: Boolean) {
        // Passes the clamped remaining time along with the element and item sensor data. isDispay
        // separates an exposure from a click.
        val curRemaming = actLeftTime
        AnalyticsReporter.trackOperation(layoutBinding.root, bookChapterInfo, curRemaming,
            data?.item?.eleSensorsData, data.item?.sensorsData, event, isDispay)
    }

    /**
     * 充值曝光
     */
    private fun reportRechargeExposure() {
        // Reports the clamped remaining time and the recharge sensor data under this dialog's
        // element id.
        AnalyticsReporter.trackRechargeExposure(layoutBinding.root, actLeftTime,
            data?.item?.rechargeSensorsData, element.id)
    }

    /**
     * 支付信息曝光和点击
     */
    private fun reportThirdStyle(isDisplay: Boolean) {
        // Click events add the selected payment channel under "zffs", and exposures leave it out.
        // Both events are merged with the third-party sensor data.
        TrackingHelper.createElementData(SaConst.THIRD_PAY_STYLE.id).also { data ->
            if (!isDisplay) {
                selThirdPayWay?.also { data.put("zffs", it.payment_Channel) }
            }
            TrackingHelper.merge(data,
                TrackingData.Builder().setSensorsData(this.data.thirdSensorsData).build())
            TrackingHelper.track(activity,
                if (isDisplay) "element_expose" else "element_click", data)
        }
    }

    private fun updateBtnText() {
        val item = getData()?.item ?: return
        val title = item.title
        val titleText = LocalPriceHelper.getPriceText(title, item.itemId, item.code)
        // The localized price becomes the first line, scaled by SpanHelper.floatSpan.
        val titleSpan = SpanHelper.floatSpan(activity,
            titleText, 1.5333333f, 0, 1)
        var buttonText: CharSequence = titleSpan
        // When an original price exists, it is added on a second line with a strike-through and a
        // different colour.
        if (!item.originalTitle.isNullOrEmpty()) {
            val originalPriceText = LocalPriceHelper.getPriceText(item.originalTitle, item.itemId,
                item.code, item.originalTitleFloat, item.price)
            buttonText = SpannableStringBuilder(titleSpan).apply {
                append(HtmlUtil.fromHtml("<br>", null, null))
                append(SpanHelper.createSpan(originalPriceText,null, SpanHelper.Style().apply {
                    strikeThrough = true
                    color = Color.parseColor("#992c1802")
                }, -1))
            }
        }
        layoutBinding.btnBuy.text = buttonText
    }


    /**
     * The badge is shown only for a non-empty extPercent. It is drawn bold at 1.3 times size and
     * rotated -30 degrees.
     */
    private fun updateDisTv() {
        val discountStyle = SpanHelper.Style()
        discountStyle.typeface = Typeface.BOLD
        discountStyle.sizeScale = 1.3f
        val text = data?.item?.extPercent
        val hasValue = !StringHelper.isEmpty(text)
        ViewVisibilityUtil.setVisible(layoutBinding.tvDiscount, hasValue)
        if (hasValue) {
            layoutBinding.tvDiscount.text =  SpanHelper.styleText(text, discountStyle, -1)
            layoutBinding.tvDiscount.rotation = -30f
        }
    }


    private fun updateTitle() {
        // The title view is hidden when the bundle title is empty.
        val hasValue = !StringHelper.isEmpty(data.title)
        ViewVisibilityUtil.setVisible(layoutBinding.tvTitle, hasValue)
        if (hasValue) {
            layoutBinding.tvTitle.text = data.title
        }
    }

    fun getActivity() = activity

    fun getBookChapterInfo() = bookChapterInfo

    fun getPayInfoList() = payInfoList

    fun setBookChapterInfo(bookChapterInfo: BookChapterInfo?) {
        this.bookChapterInfo = bookChapterInfo
    }

    /**
     * Only replaces the field. The adapter and the list view are updated only by initPayWay or by
     * a data response.
     */
    fun setPayInfoList(thirdPayInfoList: ArrayList<ProtocolData.ThirdPayInfo>?) {
        this.payInfoList = thirdPayInfoList
    }

    /**
     * Bridges the countdown end to a data request. The response goes back to the holder through
     * handeOnResponse3721Result.
     */
    inner class DataSelectedListener : ReturnPushCoinDialog.OnDataSelete {
        override fun onCountDownFinish(opType: Int, costKey: String?) {
            // The callback holds the holder only through a weak reference. If the holder has been
            // collected by the time the response arrives, the response is dropped.
            val reference = WeakReference(this@ShelfCardDialogViewHolder)
            BundleDataHelper.requestData(costKey, opType,
                0, object : BundleDataHelper.IDataResponse {
                    override fun loadComplete(response: ProtocolData.Response_3721?, type: Int) {
                        reference.get()?.handeOnResponse3721Result(response, type)
                    }
                })
        }
    }
}
