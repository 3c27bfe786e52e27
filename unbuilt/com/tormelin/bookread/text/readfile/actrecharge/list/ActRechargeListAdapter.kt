/*
 * Binds recharge items into a recycler list. Each row's holder hands view filling to a sub-holder
 * cached on the row view, then sets the row's minimum height and text widths from its width mode.
 * Before the base bind runs, the adapter pushes two values into each holder: whether the row is a
 * full-width first item, and the exposure callback. bindData reaches the sub-holder through
 * bindDataWithViewHolder, which subclasses can redirect through onBindDataWithViewHolder. It then
 * sizes text using the tvMain2 and tvOther2 visibility the sub-holder left behind. Exposure events
 * go from the holder to the adapter's callback.
 */
package com.tormelin.bookread.text.readfile.actrecharge.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.tormelin.R
import com.tormelin.analytics.Exposable
import com.tormelin.databinding.LayoutActRechargeItemBinding
import com.tormelin.frameutil.DimensionUtils
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.zone.adapter.AbsRecycleViewAdapter
import com.tormelin.zone.adapter.AbsRecycleViewHolder
import com.tormelin.zone.adapter.creator.ViewHolderExposeCallBack

open class ActRechargeListAdapter(context: Context) :
    AbsRecycleViewAdapter<ProtocolData.ChargeItem_3707, ActRechargeListAdapter.ItemViewHolder>(context) {

    /**
     * Copied into each holder on bind, so a new value reaches rows only as they are rebound.
     */
    var exposeCallBack: ViewHolderExposeCallBack<ItemViewHolder>? = null

    /**
     * 第一个Item是否宽度占满父布局
     */
    var isFirstItemFull: Boolean = false

    override fun onBindViewHolder(
        viewHolder: ItemViewHolder?,
        item: ProtocolData.ChargeItem_3707?,
        position: Int,
        recycleViewPosition: Int
    ) {
        // Must be set before super, which calls bindData. Only position 0 goes full width, and
        // every other position resets the flag because holders are recycled.
        viewHolder?.isWidthFullParent = position == 0 && isFirstItemFull
        // Reassigned on every bind, null included, so a recycled holder never keeps an older
        // callback.
        viewHolder?.exposeCallBack = exposeCallBack
        super.onBindViewHolder(viewHolder, item, position, recycleViewPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // The null root means layout_ attributes on the layout's root view are not applied at
        // inflation.
        val itemView = View.inflate(context, R.layout.layout_act_recharge_item, null)
        return ItemViewHolder(itemView)
    }

    open class ItemViewHolder(itemView: View) :
        AbsRecycleViewHolder<ProtocolData.ChargeItem_3707>(itemView),
        Exposable {

        /**
         * Bound to the same itemView the sub-holder wraps, so both read and write the same child
         * views.
         */
        private val layoutBinding: LayoutActRechargeItemBinding =
            LayoutActRechargeItemBinding.bind(itemView)

        /**
         * 是否宽度占满父布局
         */
        var isWidthFullParent: Boolean = false

        var exposeCallBack: ViewHolderExposeCallBack<ItemViewHolder>? = null

        private fun getDataViewHolder(): ActRechargeItemViewHolder {
            // The sub-holder is cached in the view's tag so each item view builds it only once.
            val dataViewHolder = (itemView.getTag(R.id.style_sub_view_holder) as? ActRechargeItemViewHolder)
                ?: ActRechargeItemViewHolder(itemView).also {
                    itemView.setTag(R.id.style_sub_view_holder, it)
                }

            // Pushed on every bind because the cached sub-holder outlives rebinds to items with a
            // different width mode.
            dataViewHolder.setWidthFullParent(isWidthFullParent)

            return dataViewHolder
        }


        override fun bindData(item: ProtocolData.ChargeItem_3707?, position: Int) {
            // A null item leaves the views unchanged.
            item ?: return

            // Full-width rows use the plain minimum height and all other rows use the big one,
            // read from the current width mode.
            layoutBinding.content.minimumHeight = DimensionUtils.getDimension(
                if (isWidthFullParent) {
                    R.dimen.act_recharge_item_line_content_min_height
                } else {
                    R.dimen.act_recharge_item_line_content_min_height_big
                }
            ).toInt()

            // Binds before sizing the text, because the max widths below read tvMain2 and tvOther2
            // visibility, which must reflect this item.
            bindDataWithViewHolder(item)

            if (isWidthFullParent) {
                // In a full-width row, tvMain gets the huge width when tvMain2 is hidden and the
                // big width when it shows. tvOther always gets the huge width.
                layoutBinding.tvMain.maxWidth = DimensionUtils.getDimension(
                    if ((if (layoutBinding.tvMain2.visibility == View.VISIBLE) 1 else 0) == 0) {
                        R.dimen.act_recharge_item_line_text_max_width_huge
                    } else {
                        R.dimen.act_recharge_item_line_text_max_width_big
                    }
                ).toInt()

                layoutBinding.tvOther.maxWidth =
                    DimensionUtils.getDimension(R.dimen.act_recharge_item_line_text_max_width_huge).toInt()
            } else {
                // In a normal row, tvMain is fixed at the big width. tvOther shrinks to the plain
                // width only when tvOther2 is visible.
                layoutBinding.tvMain.maxWidth =
                    DimensionUtils.getDimension(R.dimen.act_recharge_item_line_text_max_width_big).toInt()

                layoutBinding.tvOther.maxWidth = DimensionUtils.getDimension(
                    if ((if (layoutBinding.tvOther2.visibility == View.VISIBLE) 1 else 0) != 0) {
                        R.dimen.act_recharge_item_line_text_max_width
                    } else {
                        R.dimen.act_recharge_item_line_text_max_width_big
                    }
                ).toInt()
            }
        }

        fun bindDataWithViewHolder(data: ProtocolData.ChargeItem_3707): ActRechargeItemViewHolder {
            // Resolving the sub-holder also pushes the current width mode into it, before any data
            // is bound.
            val rechargeItemViewHolder = getDataViewHolder()
            onBindDataWithViewHolder(data, rechargeItemViewHolder)
            // Returns the sub-holder so callers can keep working on it after binding.
            return rechargeItemViewHolder
        }

        /**
         * Override point for subclasses; bindDataWithViewHolder routes all binding through here.
         */
        open fun onBindDataWithViewHolder(
            data: ProtocolData.ChargeItem_3707,
            dataViewHolder: ActRechargeItemViewHolder
        ) {
            dataViewHolder.bindData(data)
        }

        override fun expose() {
            // Does nothing while no callback is set.
            exposeCallBack?.expose(this)
        }
    }
}
