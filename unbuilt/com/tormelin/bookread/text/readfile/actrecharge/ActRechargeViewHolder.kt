/*
 * Binds an ActRechargeInfo into an async-inflated layout that shows a title, a countdown and a
 * two-column grid of recharge items. initView must run first, because it binds the layout, builds
 * the grid manager, decoration and adapter, and hands the adapter the click listener and expose
 * callback set at that moment. attachDataToView hides the whole root when the item list is empty.
 * Otherwise it fills the title and countdown, and for an odd item count it makes the first item
 * span both columns in the layout manager, decoration and adapter together.
 */
package com.tormelin.bookread.text.readfile.actrecharge

import android.annotation.SuppressLint
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.bookread.text.readfile.actrecharge.bean.ActRechargeInfo
import com.tormelin.bookread.text.readfile.actrecharge.list.ActRechargeItemDecoration
import com.tormelin.bookread.text.readfile.actrecharge.list.ActRechargeListAdapter
import com.tormelin.common.view.CountdownView
import com.tormelin.databinding.LayoutActRechargeViewBinding
import com.tormelin.frame.inflate.AsyncViewStub
import com.tormelin.frame.inflate.AsyncViewStubHolder
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.setting.SettingManager
import com.tormelin.utilfile.view.ViewVisibilityUtil
import com.tormelin.utils.ActiveDataUtils
import com.tormelin.widgets.CustomCountDowView
import com.tormelin.zone.adapter.creator.ExposeUtil
import com.tormelin.zone.adapter.creator.ViewHolderExposeCallBack

open class ActRechargeViewHolder(
    viewStub: AsyncViewStub,
    private val smallDevice: Boolean = false,
    private val supportNightModel: Boolean = true
) :
    AsyncViewStubHolder<ActRechargeInfo>(viewStub) {

    /**
     * Lets callers leave out the night-mode flag, which it passes as true.
     */
    constructor(viewStub: AsyncViewStub, smallDevice: Boolean = false) : this(viewStub, smallDevice, true)

    private var layoutBinding: LayoutActRechargeViewBinding? = null
    private var listAdapter: ActRechargeListAdapter? = null
    private var layoutManager: GridLayoutManager? = null
    private var itemDecoration: ActRechargeItemDecoration? = null
    /**
     * Read only in initView, so a listener set after initView never reaches the adapter.
     */
    private var onItemViewClickListener: View.OnClickListener? = null
    private var exposeCallBack: ViewHolderExposeCallBack<ActRechargeListAdapter.ItemViewHolder>? =
        null
    /**
     * Unlike the fields above, this is read on every attachDataToView, so it can be set at any
     * time.
     */
    private var countDownListener: CountdownView.CountDownListener<CustomCountDowView>? = null


    protected open fun getListAdapter() = ActRechargeListAdapter(context)

    /**
     * Returns null until initView has created the adapter.
     */
    fun getListItems(): List<ProtocolData.ChargeItem_3707>? = listAdapter?.items

    protected open fun getItemDecoration(): ActRechargeItemDecoration {
        return ActRechargeItemDecoration()
    }

    /**
     * Subclasses can override this to supply other items; the default picks them by the
     * smallDevice flag.
     */
    protected open fun getListItems(data: ActRechargeInfo?): List<ProtocolData.ChargeItem_3707>? {
        return data?.getChargeItems(smallDevice)
    }

    fun getOnItemViewClickListener() = onItemViewClickListener

    fun getCountDownListener() = countDownListener

    fun getExposeCallBack() = exposeCallBack

    @SuppressLint("NotifyDataSetChanged")
    fun notifyListChanged() {
        listAdapter?.notifyDataSetChanged()
    }

    fun setCountDownListener(countDownListener: CountdownView.CountDownListener<CustomCountDowView>?) {
        this.countDownListener = countDownListener
    }

    fun setExposeCallBack(exposeCallBack: ViewHolderExposeCallBack<ActRechargeListAdapter.ItemViewHolder>?) {
        this.exposeCallBack = exposeCallBack
    }

    /**
     * Call before initView, since the value is copied into the adapter only there.
     */
    fun setOnItemViewClickListener(onItemViewClickListener: View.OnClickListener?) {
        this.onItemViewClickListener = onItemViewClickListener
    }

    /**
     * A null data gives null == false, which is false, so the view is shown only when isExpired is
     * explicitly false.
     */
    override fun shouldShowView(data: ActRechargeInfo?) = data?.isExpired == false


    override fun doExpose() {
        layoutBinding?.run {
            ActiveDataUtils.exposeActiveData(data?.activeData, countDownView)
            ExposeUtil.exposeRecyclerView(recyclerView)
        }
    }

    override fun initView(view: View) {
        layoutBinding = LayoutActRechargeViewBinding.bind(view)
        val recyclerView = layoutBinding!!.recyclerView
        // Two spans per row; the odd-count rule below depends on this span count.
        layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        itemDecoration = getItemDecoration().also { decoration ->
            recyclerView.addItemDecoration(decoration)
        }
        listAdapter = getListAdapter().also { adapter ->
            adapter.setItemClickListener(onItemViewClickListener)
            adapter.setExposeCallBack(exposeCallBack)
        }
        recyclerView.adapter = listAdapter
    }

    override fun onDayModeChange() {
        layoutBinding?.run {
            // nightView is shown only when night mode is supported and the reader is currently in
            // night mode.
            val nightVisible = supportNightModel && SettingManager.getInstance().isNightMode
            ViewVisibilityUtil.setVisible(nightView, nightVisible)
        }
    }

    override fun attachDataToView(contentView: View?, data: ActRechargeInfo?) {
        // Null data leaves whatever was bound before on screen.
        data ?: return
        layoutBinding?.run {
            val listItems = getListItems(data)
            if (listItems.isNullOrEmpty()) {
                // 没有元素-不显示
                ViewVisibilityUtil.setVisible(root, false)
                return
            }
            ViewVisibilityUtil.setVisible(root, true)
            titleView.text = data.zoneName
            val activeData = data.activeData
            if (activeData != null) {
                ActiveDataUtils.bindActiveData(activeData, countDownView)
            } else {
                // Without activeData, the countdown takes its show-left-times setting from the
                // info object.
                countDownView.setShowLeftTimes(data.getsHowLeftTimes())
            }
            // 活动时间有效时才启动倒计时
            if (isActTimeValid(data)) {
                ViewVisibilityUtil.setVisible(countDownView, true)
                // The listener is registered again on every bind, so a listener changed later
                // takes effect on the next bind.
                countDownView.setOnCountdownListener(1000, countDownListener)
            } else {
                countDownView.stopCountdown()
                ViewVisibilityUtil.setVisible(countDownView, false)
            }
            // 奇数个时第一项占满整行
            val isOdd = listItems.size % 2 == 1
            // A new lookup is set on every bind so that it captures this bind's isOdd.
            layoutManager!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (position == 0 && isOdd) layoutManager!!.spanCount else 1
                }
            }
            // The decoration and the adapter get the same flag as the lookup, so spacing and item
            // layout match the spans; this is set before the data is pushed.
            itemDecoration!!.isFirstItemFull = isOdd
            listAdapter!!.isFirstItemFull = isOdd
            listAdapter!!.setDataArray(listItems)
        }
    }

    private fun isActTimeValid(data: ActRechargeInfo?): Boolean {
        data ?: return false
        // Example: when actLeftTime is null and surplusSeconds is 0, the result is false; when
        // actLeftTime is 0 and surplusSeconds is 5, the result is true.
        return (data.activeData?.actLeftTime ?: 0) > 0 || (data.surplusSeconds > 0)
    }
}
