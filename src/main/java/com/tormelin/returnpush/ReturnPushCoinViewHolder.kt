/*
 * Shows a recharge panel offering one charge item, with a pay button, a countdown area and a
 * horizontal list of third-party pay ways. attachDataToView copies the DTO into fields, picks one
 * of two list adapters by thirdNewStyle, preselects the first pay way and calls bindData, which
 * applies that pay way to the charge item and redraws price and tip. initView must run before any
 * of this, because it binds the layout, creates coinHolder and wires every click. doExpose starts
 * the countdown; when it finishes, data is reloaded through BundleDataHelper, and the result
 * replaces the pay-way list and the charge item. The pay button hands the current charge item and
 * the selected pay way to ShopHelper.pay.
 */
package com.tormelin.returnpush

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.tormelin.R
import com.tormelin.analytics.SaConst
import com.tormelin.analytics.SaReporter
import com.tormelin.bookread.text.ExitReadingPopupWindow
import com.tormelin.bookread.text.readfile.BookChapterInfo
import com.tormelin.bookread.text.readfile.SimpleHGapItemDecorator
import com.tormelin.bookread.text.readfile.ThirdPayReturnCoinAdapter
import com.tormelin.common.NightModeUtil
import com.tormelin.databinding.ReturnPushCoinLayoutBinding
import com.tormelin.frame.FrameUtil
import com.tormelin.frame.inflate.DialogViewStubHolder
import com.tormelin.frame.pay.PayUtils
import com.tormelin.frameutil.DrawableUtil
import com.tormelin.frameutil.SpanUtil
import com.tormelin.localprice.LocalPriceHelper
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.pay.ThirdPayInfoV726Adapter
import com.tormelin.pay.shop.ShopHelper
import com.tormelin.setting.SettingManager
import com.tormelin.shelfpop.PriceTextUtils
import com.tormelin.tracking.TrackingData
import com.tormelin.tracking.TrackingHelper
import com.tormelin.widgets.DrawableFactory
import com.tormelin.zone.adapter.AbsRecycleViewAdapter
import com.tormelin.zone.adapter.AbsRecycleViewHolder
import com.tormelin.zone.ndaction.RequestPayNdAction
import java.lang.ref.WeakReference

class ReturnPushCoinViewHolder(val activity: Activity) :
    DialogViewStubHolder<ProtocolData.TagChargeInfoDto>(
        activity, R.layout.return_push_coin_layout
    ) {

    private lateinit var layoutBinding: ReturnPushCoinLayoutBinding
    private lateinit var coinHolder: ReturnPushCoinHolder
    private lateinit var thirdAdapter: ThirdPayReturnCoinAdapter

    /**
     * Current charge item; bindData replaces it with the result of ShopHelper.applyPayInfo each
     * time the pay way changes.
     */
    private var chargeItem: ProtocolData.ChargeItem_3707? = null
    var payInfoList: ArrayList<ProtocolData.ThirdPayInfo>? = null
    var bookChapterInfo: BookChapterInfo? = null
    var listener: ExitReadingPopupWindow.Listener? = null

    /**
     * Created with a 20dp gap in initView; attachDataToView later resets the gap to match
     * thirdNewStyle.
     */
    var hGapItemDecorator: SimpleHGapItemDecorator? = null

    /**
     * Chooses which adapter getThirdAdapter and getSelThirdPayWay use, so it must be set before
     * either is called.
     */
    var thirdNewStyle: Boolean = false
    /**
     * Built on first access, which happens in initView when its click listener is registered.
     */
    private val third726Adapter: ThirdPayInfoV726Adapter by lazy {
        ThirdPayInfoV726Adapter(
            activity, ThirdPayInfoV726Adapter.ViewSize.LARGE, true
        )
    }

    var paySource = ""
    var thirdSensorsData: String? = null
    var titleStr = ""
    /**
     * On countdown finish, requests fresh data for the given costKey and type; the reply goes to
     * handeOnResponse3721Result.
     */
    private val dataSeletedListener = object : ReturnPushCoinDialog.OnDataSelete {
        override fun onCountDownFinish(type: Int, costKey: String?) {
            BundleDataHelper.loadData(
                costKey, type, 0, WeakDataResponseListener(WeakReference(
                    this@ReturnPushCoinViewHolder
                ))
            )
        }
    }
    val element: SaConst.Element = SaConst.RETURN_PUSH_COIN

    companion object {
        /**
         * Holds the view holder only weakly, so a pending load does not keep it alive; if it has
         * been collected, or the response is null, the result is dropped.
         */
        private class WeakDataResponseListener(private val holderRef: WeakReference<ReturnPushCoinViewHolder>) :
            BundleDataHelper.IDataResponse {
            override fun loadComplete(response3721: ProtocolData.Response_3721?, type: Int) {
                response3721?.let {
                    holderRef.get()?.handeOnResponse3721Result(it, type)
                }
            }
        }

        private class PaySuccessHandler : PayUtils.PaySuccessListener {
            override fun onSuccess() {
            }

            override fun onCancel() {
            }

            override fun onPayResult(payResult: PayUtils.PayResult?) {
                onSuccess()
            }
        }
    }

    override fun attachDataToView(content: View?, data: ProtocolData.TagChargeInfoDto) {
        // thirdNewStyle is copied here, before getThirdAdapter is called below, so that call
        // returns the adapter for this DTO's style.
        payInfoList = data.payInfoList
        chargeItem = data.chargeItem
        paySource = data.paySource
        titleStr = data.title
        thirdNewStyle = data.thirdNewStyle
        thirdSensorsData = data.thirdSensorsData

        val adapter = getThirdAdapter()
        adapter.setDataArray(payInfoList)
        // New style narrows the item gap from the 20dp set in initView to 15dp; old style keeps 20dp.
        if (thirdNewStyle) {
            hGapItemDecorator?.setGap(FrameUtil.dp2px(15f))
        } else {
            hGapItemDecorator?.setGap(FrameUtil.dp2px(20f))
        }
        layoutBinding.payWayList.adapter = adapter

        // The first pay way is preselected; with a null or empty list, info stays null and
        // bindData runs without a pay way.
        val info = if (payInfoList?.isNotEmpty() == true) {
            payInfoList?.get(0)
        } else {
            null
        }
        info?.let { adapter.setSelectItem(it) }

        layoutBinding.titleText.text = titleStr

        if (payInfoList.isNullOrEmpty() || payInfoList?.size == 1) {
            // 三方列表只有一个时 不展示
            layoutBinding.payWayList.visibility = View.GONE
        } else {
            layoutBinding.payWayList.visibility = View.VISIBLE
        }
        bindData(info)
    }

    /**
     * The panel is shown only when the DTO and its charge item are both present.
     */
    override fun shouldShowView(dto: ProtocolData.TagChargeInfoDto?): Boolean {
        return dto != null && dto.chargeItem != null
    }

    /**
     * Depends on initView having run, since coinHolder and layoutBinding are lateinit.
     */
    override fun doExpose() {
        reportOperation(getElementId(), true)
        SaReporter.reportRechargeExpose(
            layoutBinding.root, bookChapterInfo, getActLeftTime(), getRechargeSensorsData(), getElementId()
        )
        coinHolder.startCountDown()
        reportThirdStyle(true)
    }

    override fun initView(view: View) {
        val context = view.context
        thirdAdapter = ThirdPayReturnCoinAdapter(context)
        layoutBinding = ReturnPushCoinLayoutBinding.bind(view)
        layoutBinding.btnPay.apply {
            background = DrawableFactory.createGradient(
                this.context, intArrayOf(
                    Color.parseColor(if (SettingManager.getInstance().isNightMode) "#f966a9" else "#c75186"),
                    Color.parseColor(if (SettingManager.getInstance().isNightMode) "#f94698" else "#c7397a"),
                ), GradientDrawable.Orientation.LEFT_RIGHT, 0, 0, FrameUtil.dp2px(22f)
            )
        }

        val radius = FrameUtil.dp2px(40f).toFloat()
        layoutBinding.contentLayout.background = DrawableFactory.createShape(
            layoutBinding.contentLayout.context, Color.parseColor(
                if (SettingManager.getInstance().isNightMode) "#ffffff" else "#252525"
            ), 0, 0, 0
        ).apply {
            // GradientDrawable takes four radius pairs in the order top-left, top-right,
            // bottom-right, bottom-left, so only the two top corners are rounded by 40dp.
            cornerRadii = floatArrayOf(
                radius, radius, radius, radius, 0f, 0f, 0f, 0f
            )
        }

        DrawableUtil.getTintedDrawable(
            Color.parseColor(if (SettingManager.getInstance().isNightMode) "#FFD28FA7" else "#FF5A5A5A"),
            R.drawable.icon_batch_buy_close
        ).apply {
            layoutBinding.btnClose.setImageDrawable(this)
        }

        layoutBinding.themeDecor.visibility = if (SettingManager.getInstance().isNightMode) {
            View.VISIBLE
        } else {
            View.GONE
        }

        NightModeUtil.setDayMode(view, !SettingManager.getInstance().isNightMode)
        // coinHolder must exist before bindData or doExpose run, because both call it.
        coinHolder = ReturnPushCoinHolder(layoutBinding.viewStub, dataSeletedListener)

        hGapItemDecorator = SimpleHGapItemDecorator(0, FrameUtil.dp2px(20f), 0).apply {
            layoutBinding.payWayList.addItemDecoration(this)
        }
        layoutBinding.payWayList.layoutManager = LinearLayoutManager(
            activity, LinearLayoutManager.HORIZONTAL, false
        )
        // Both adapters share this handler, so a later switch of thirdNewStyle needs no new
        // registration. Clicking the item that is already selected skips the refresh and rebind
        // but still sends the click report.
        val onPayWayClick: (View) -> Unit = { itemView ->
            val tag = itemView.tag
            if (tag is ProtocolData.ThirdPayInfo) {
                val adapter = getThirdAdapter()
                if (!adapter.isSelected(tag)) {
                    adapter.setSelectItem(tag)
                    adapter.notifyDataSetChanged()
                    bindData(tag)
                }
                reportThirdStyle(false)
            }
        }

        third726Adapter.setItemClickListener {
            onPayWayClick(it)
        }
        thirdAdapter.setItemClickListener {
            onPayWayClick(it)
        }

        layoutBinding.btnClose.setOnClickListener {
            val trackingData = TrackingData.Builder().setSensorsData(getExposeData()).build()
            SaReporter.reportClick(it, getElementId(), trackingData)
            closeListener?.onClose()
        }

        layoutBinding.btnPay.setOnClickListener {
            reportOperation(getElementId(), false)
            PayUtils.setPaySuccessListener(PaySuccessHandler())
            // Only the first selected pay way is used; with no selection, null is passed to
            // ShopHelper.pay.
            val selectItems = getThirdAdapter().getSelectItems()!!
            val selInfo = if (selectItems.isNotEmpty()) selectItems[0] else null
            RequestPayNdAction.payScene = "returnRecommend"
            ShopHelper.pay(activity, chargeItem, selInfo, paySource, element)
        }
    }

    /**
     * Returns actLeftTime only when it is positive. For example, null or -5 gives 0, and 120 gives
     * 120.
     */
    private fun getActLeftTime(): Int {
        return if (chargeItem?.activeData?.actLeftTime != null && chargeItem?.activeData?.actLeftTime!! > 0) {
            chargeItem?.activeData?.actLeftTime!!.toInt()
        } else 0
    }

    /**
     * This getter and the two sensor-data getters below return an empty string when the field is
     * null or empty, so reporters never receive null.
     */
    private fun getClickData(): String {
        return if (!chargeItem?.eleSensorsData.isNullOrEmpty()) {
            chargeItem?.eleSensorsData!!
        } else {
            ""
        }
    }

    private fun getElementId(): String {
        return element.id
    }

    private fun getExposeData(): String {
        return if (!chargeItem?.sensorsData.isNullOrEmpty()) {
            chargeItem?.sensorsData!!
        } else {
            ""
        }
    }

    private fun getRechargeSensorsData(): String {
        return if (!chargeItem?.rechargeSensorsData.isNullOrEmpty()) {
            chargeItem?.rechargeSensorsData!!
        } else {
            ""
        }
    }

    /**
     * Returns the first selected item of the adapter for the current style, or null if nothing is
     * selected.
     */
    private fun getSelThirdPayWay(): ProtocolData.ThirdPayInfo? {
        return if (thirdNewStyle) {
            val list = third726Adapter.getSelectItems()
            if (list.isNullOrEmpty()) {
                null
            } else {
                list[0]
            }
        } else {
            val list = thirdAdapter.getSelectItems()
            if (list.isNullOrEmpty()) {
                null
            } else {
                list[0]
            }
        }
    }

    private fun getThirdAdapter(): AbsRecycleViewAdapter<ProtocolData.ThirdPayInfo, out AbsRecycleViewHolder<ProtocolData.ThirdPayInfo>> =
        if (thirdNewStyle) {
            third726Adapter
        } else {
            thirdAdapter
        }

    /**
     * The reply is matched to the current selection by code. If the old selection had code X and
     * the new list holds an entry with code X, that entry stays selected; otherwise the first
     * entry is selected. If several entries share the code, the last one wins.
     */
    private fun handeOnResponse3721Result(
        response3721: ProtocolData.Response_3721, type: Int
    ) {
        var info: ProtocolData.ThirdPayInfo? = null

        var curPayInfo = getSelThirdPayWay()
        val payInfoList = response3721.payInfoList
        // With an empty or null list, the old list and selection are kept, and curPayInfo remains
        // the current selection.
        if (!payInfoList.isNullOrEmpty()) {
            if (curPayInfo != null) {
                payInfoList.forEach {
                    if (it.code == curPayInfo!!.code) {
                        info = it
                    }
                }
            }
            this.payInfoList = payInfoList
            val thirdAdapter = getThirdAdapter()
            thirdAdapter.setDataArray(this.payInfoList)
            // Applies the same show/hide rule as attachDataToView: the list is shown only when it
            // has more than one entry.
            layoutBinding.payWayList.visibility = if (payInfoList.size > 1) View.VISIBLE else View.GONE
            if (info == null) {
                info = this.payInfoList!![0]
            }

            info?.let {
                thirdAdapter.setSelectItem(it)
            }
        }

        info?.let {
            curPayInfo = it
        }

        // The panel is redrawn only when the reply carries a charge item. The chosen pay way is
        // then applied to this new item.
        response3721.chargeItem?.let {
            chargeItem = it
            bindData(curPayInfo)
        }
    }

    private fun reportOperation(
        elementId: String, expose: Boolean
    ) {
        val leftTime = getActLeftTime()
        SaReporter.reportOperation(
            layoutBinding.root, bookChapterInfo, leftTime, getClickData(), getExposeData(), elementId, expose
        )
    }


    /**
     * Sends reports only in the new style. Expose events carry just the element data, while click
     * events add the selected pay way's payment_Channel under "zffs".
     */
    private fun reportThirdStyle(expose: Boolean) {
        if (!thirdNewStyle) {
            return
        }
        val elementData = TrackingHelper.createElementData(SaConst.THIRD_PAY_STYLE.id).apply {
            if (!expose) {
                val info = getSelThirdPayWay()
                info?.let {
                    put("zffs", it.payment_Channel)
                }
            }
        }
        TrackingHelper.appendCustomData(
            elementData, TrackingData.Builder().setSensorsData(thirdSensorsData).build()
        )
        TrackingHelper.trackEvent(
            activity, if (expose) "element_expose" else "element_click", elementData
        )
    }

    private fun bindData(selectPayInfo: ProtocolData.ThirdPayInfo?) {
        // Applying the pay way returns a new charge item state, which is stored and passed to
        // coinHolder before the text is built from it.
        chargeItem = ShopHelper.applyPayInfo(chargeItem, selectPayInfo)
        coinHolder.setChargeItem(chargeItem)
        chargeItem?.apply {
            if (!TextUtils.isEmpty(title)) {
                val priceText = LocalPriceHelper.getPriceText(
                    title, itemId, code
                )
                // Without straightDown, the discount text is empty; missing float fields default
                // to 0f.
                val downPrice = if (straightDown != null) {
                    LocalPriceHelper.getPriceText(
                        title,
                        itemId,
                        code,
                        straightDown?.downOriginalPriceFloat ?: 0f,
                        straightDown?.downTipFloat ?: 0f
                    )
                } else {
                    ""
                }

                // The button text changes only when the title is non-empty and combinePrice
                // returns non-null, so otherwise the previous text stays.
                PriceTextUtils.combinePrice(priceText, downPrice)?.let {
                    layoutBinding.btnPay.text = it
                }
            }

            // The tip line is shown only for the gift style with a non-empty tipStr; in every
            // other case it is hidden.
            if (isStyleTypeGift() && !TextUtils.isEmpty(tipStr)) {
                layoutBinding.tipText.text = SpanUtil.styledSpan(tipStr, SpanUtil.SpanStyle().apply {
                    textStyle = 1
                    relativeSize = 1.3f
                }, -1)
                layoutBinding.tipText.visibility = View.VISIBLE
            } else {
                layoutBinding.tipText.visibility = View.GONE
            }
        }
    }
}
