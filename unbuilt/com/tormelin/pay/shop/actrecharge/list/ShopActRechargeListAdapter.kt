/*
 * Supplies the shop variant of the activity-recharge list, where every row is inflated from the
 * shop item layout. Each row's ShopItemViewHolder lets the base class fill the shared views first,
 * through bindDataWithViewHolder with full width forced on. It then puts the free-coins coupon
 * text into the first empty text slot. Last, it sets maximum text widths from which views ended up
 * visible. Because rows are recycled, each bind first hides the coupon-only views again.
 */
package com.tormelin.pay.shop.actrecharge.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.tormelin.R
import com.tormelin.bookread.text.readfile.actrecharge.list.ActRechargeItemViewHolder
import com.tormelin.bookread.text.readfile.actrecharge.list.ActRechargeListAdapter
import com.tormelin.changdulib.util.StringHelper
import com.tormelin.common.data.DrawablePulloverFactory
import com.tormelin.databinding.LayoutShopActRechargeItemBinding
import com.tormelin.frameutil.DimensionUtils
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.utilfile.view.ViewVisibilityUtil

class ShopActRechargeListAdapter(context: Context) : ActRechargeListAdapter(context) {

    /**
     * viewType is ignored, so every row gets a ShopItemViewHolder.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ActRechargeListAdapter.ItemViewHolder {
        val itemHolder = ShopItemViewHolder(
            View.inflate(
                context, R.layout.layout_shop_act_recharge_item, null
            )
        )
        return itemHolder
    }

    class ShopItemViewHolder(itemView: View) : ActRechargeListAdapter.ItemViewHolder(itemView) {
        private val layoutBinding: LayoutShopActRechargeItemBinding =
            LayoutShopActRechargeItemBinding.bind(itemView)

        override fun bindData(data: ProtocolData.ChargeItem_3707?, position: Int) {
            // A null item leaves the recycled row exactly as it was last bound.
            val itemData = data ?: return
            // The min_height dimension is used when isWidthFullParent is true and min_height_big
            // when it is not.
            layoutBinding.lineContent.minimumHeight =
                DimensionUtils.getDimension(if (isWidthFullParent) R.dimen.shop_act_recharge_item_line_content_min_height else R.dimen.shop_act_recharge_item_line_content_min_height_big)
                    .toInt()

            // When the base binding returns a detail-left pair, its second element receives
            // extIcon, with bundle_gift_small_icon passed as the default drawable.
            bindDataWithViewHolder(itemData).detailLeftTextView?.second?.let {
                DrawablePulloverFactory.createDrawablePullover()
                    .pullForImageView(itemData.extIcon, R.drawable.bundle_gift_small_icon, it)
            }

            // These are reset on every bind so that a recycled row never keeps the coupon slot
            // from an earlier item.
            ViewVisibilityUtil.setVisible(layoutBinding.couponLayout, false)
            ViewVisibilityUtil.setVisible(layoutBinding.ivOtherCoupon, false)
            ViewVisibilityUtil.setVisible(layoutBinding.tvOtherCoupon, false)
            //赠送点数
            if (!StringHelper.isEmpty(itemData.couponRemark)) {
                val couponText = "${itemData.couponRemark} ${DimensionUtils.getString(R.string.free_coins)}"
                // The slots are tried in this order: tvMain1, then tvMain2 (full width only), then
                // tvOther1, then tvOther2 (not full width only). A slot counts as free when its
                // text is empty after the base binding. If none is free, full width falls back to
                // tvOtherCoupon and other widths to the separate coupon layout. For example, at
                // full width with tvMain1, tvMain2 and tvOther1 all filled, the text goes to
                // tvOtherCoupon.
                val couponSlot = if (layoutBinding.tvMain1.text.isNullOrEmpty())
                    layoutBinding.tvMain1 to layoutBinding.ivMain1
                else
                    if (isWidthFullParent && layoutBinding.tvMain2.text.isNullOrEmpty())
                        layoutBinding.tvMain2 to layoutBinding.ivMain2
                    else
                        if (layoutBinding.tvOther1.text.isNullOrEmpty())
                            layoutBinding.tvOther1 to layoutBinding.ivOther1
                        else {
                            if (!isWidthFullParent && layoutBinding.tvOther2.text.isNullOrEmpty())
                                layoutBinding.tvOther2 to layoutBinding.ivOther2
                            else null
                        }
                        ?: if (isWidthFullParent) layoutBinding.tvOtherCoupon to layoutBinding.ivOtherCoupon
                        else {
                            // Only this fallback shows couponLayout; all other slots are ordinary
                            // row views.
                            ViewVisibilityUtil.setVisible(layoutBinding.couponLayout, true)
                            layoutBinding.tvCoupon to layoutBinding.ivCoupon
                        }
                ViewVisibilityUtil.setVisible(couponSlot.first, true)
                couponSlot.first.text = couponText
                ViewVisibilityUtil.setVisible(couponSlot.second, true)
                DrawablePulloverFactory.createDrawablePullover().pullForImageView(
                    itemData.couponExtIcon,
                    R.drawable.icon_chapter_pay_gift,
                    couponSlot.second
                )
            }

            // This runs after the coupon is placed, so a newly shown tvOtherCoupon or tvMain2
            // narrows its neighbour to the big width, and otherwise the huge width applies.
            if (isWidthFullParent) {
                layoutBinding.tvMain1.setMaxWidth(DimensionUtils.getDimension(if (layoutBinding.tvMain2.getVisibility() == View.VISIBLE) R.dimen.act_recharge_item_line_text_max_width_big else R.dimen.act_recharge_item_line_text_max_width_huge).toInt())
                layoutBinding.tvOther1.setMaxWidth(DimensionUtils.getDimension(if (layoutBinding.tvOtherCoupon.getVisibility() == View.VISIBLE) R.dimen.act_recharge_item_line_text_max_width_big else R.dimen.act_recharge_item_line_text_max_width_huge).toInt())
            } else {
                layoutBinding.tvMain1.setMaxWidth(DimensionUtils.getDimension(R.dimen.act_recharge_item_line_text_max_width_big).toInt())
                layoutBinding.tvOther1.setMaxWidth(DimensionUtils.getDimension(R.dimen.act_recharge_item_line_text_max_width_big).toInt())
            }
        }

        override fun onBindDataWithViewHolder(data: ProtocolData.ChargeItem_3707, dataViewHolder: ActRechargeItemViewHolder) {
            // The inner holder is always set to full width before the base binding, whatever this
            // row's isWidthFullParent is.
            dataViewHolder.setWidthFullParent(true)
            super.onBindDataWithViewHolder(data, dataViewHolder)
        }

        /**
         * Gives callers direct access to the row's views.
         */
        fun getLayoutBinding(): LayoutShopActRechargeItemBinding {
            return layoutBinding
        }
    }
}
