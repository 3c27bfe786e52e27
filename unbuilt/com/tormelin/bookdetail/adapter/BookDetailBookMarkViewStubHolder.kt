/*
 * Splits a book-market stub section across eight sub-holders. Once the stub inflates, initView
 * builds one holder per section view from the binding. After that, bindData, onExpose and
 * onRecycle pass each call on to every holder in list order. Until inflation the list is null, so
 * those calls do nothing.
 */
package com.tormelin.bookdetail.adapter

import android.view.View
import com.tormelin.bookdetail.BookDetailCallBack
import com.tormelin.bookdetail.holder.AdReadHolder
import com.tormelin.bookdetail.holder.BundleHolder
import com.tormelin.bookdetail.holder.DiscountHolder
import com.tormelin.bookdetail.holder.LimitHolder
import com.tormelin.bookdetail.holder.VipHolder
import com.tormelin.bookdetail.holder.WholeHolder
import com.tormelin.databinding.BookDetailBookMarketBinding
import com.tormelin.frame.inflate.AsyncViewStub
import com.tormelin.frame.inflate.AsyncViewStubHolder
import com.tormelin.netprotocol.data.DetailBookMarketInfoDto
import lifecycle.ViewLifecycle

/**
 * viewCallBack is handed unchanged to every sub-holder.
 */
class BookDetailBookMarkViewStubHolder(asyncViewStub: AsyncViewStub, val viewCallBack: BookDetailCallBack) :
    AsyncViewStubHolder<DetailBookMarketInfoDto>(asyncViewStub), ViewLifecycle {
    // One sub-holder per market section; filled once the stub is inflated.
    var holders: List<AsyncViewStubHolder<DetailBookMarketInfoDto>>? = null

    /**
     * The inflated view is not used here. The same data object, which may be null, goes to each
     * holder's bind.
     */
    override fun bindData(item: View?, data: DetailBookMarketInfoDto?) {
        holders?.forEach {
            it.bind(data)
        }
    }

    override fun onExpose() {
        holders?.forEach {
            it.expose()
        }
    }

    override fun initView(inflatedView: View) {
        val binding = BookDetailBookMarketBinding.bind(inflatedView)
        // All of these lazy values are read at once by the listOf call below, so every holder is
        // built during initView.
        val bundleHolder by lazy { BundleHolder(binding.bundleView, viewCallBack) }
        val limitHolder by lazy { LimitHolder(binding.limitedView, viewCallBack) }
        val wholeHolder by lazy { WholeHolder(binding.wholeView, viewCallBack) }
        val vipHolder by lazy { VipHolder(binding.vipView, viewCallBack) }
        val discountHolder by lazy { DiscountHolder(binding.discountView, viewCallBack) }
        val adReadHolder by lazy { AdReadHolder(binding.adReadView, viewCallBack) }
        val vipOpenHolder by lazy { VipOpenHolder(binding.vipOpen, viewCallBack) }
        val vipFreeHolder by lazy { VipFreeHolder(binding.vipFree, viewCallBack) }
        // The list order sets the order in which the sections receive bind, expose and recycle.
        holders = listOf(
            bundleHolder,
            limitHolder,
            wholeHolder,
            vipHolder,
            discountHolder,
            adReadHolder,
            vipOpenHolder,
            vipFreeHolder
        )
    }

    /**
     * The holders list stays in place after recycling, so a later bind reuses the same holders.
     */
    override fun onRecycle() {
        holders?.forEach {
            it.recycle()
        }
    }
}
