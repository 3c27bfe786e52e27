/*
 * applyPayInfo re-prices a copy of a charge item for one pay way. pay sends an item to billing and
 * broadcasts the outcome through PayUtils.
 */
package com.tormelin.pay.shop

import android.app.Activity
import com.google.gson.Gson
import com.tormelin.analytics.SaConst
import com.tormelin.frame.pay.PayUtils
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.pay.billing.Billing
import com.tormelin.zone.ndaction.RequestPayNdAction

object ShopHelper {

    private val gson = Gson()

    /**
     * A copy of item (a coin item or a card) priced for the pay way payInfo, that is with its code,
     * of the same offer (activeData); item itself when there is no pay way.
     */
    @JvmStatic
    fun <T : ProtocolData.ChargeItem_3707> applyPayInfo(item: T?, payInfo: ProtocolData.ThirdPayInfo?): T? {
        if (item == null || payInfo == null) return item
        // The JSON round trip makes a deep copy of the item's runtime class, so a CardInfo stays a
        // CardInfo and the caller's item is left unchanged.
        val merged = gson.fromJson(gson.toJson(item), item.javaClass)
        merged.code = payInfo.code
        // The original ActiveData object is put back, so the copy and the item share it.
        // ReturnPushCoinHolder compares it by identity, so a re-priced copy does not restart the
        // countdown.
        merged.activeData = item.activeData
        return merged
    }

    /**
     * Asks billing to pay for item through payInfo (none: the item's own code), from paySource and
     * the current pay scene. The answer goes to PayUtils' listeners: paid or not.
     */
    @JvmStatic
    fun pay(
        activity: Activity, item: ProtocolData.ChargeItem_3707?, payInfo: ProtocolData.ThirdPayInfo?,
        paySource: String?, element: SaConst.Element
    ) {
        // Without an item nothing is paid and no listener hears anything.
        item ?: return
        // The pay way's code wins; the item's own code is the fallback.
        val code = payInfo?.code ?: item.code
        val paid = Billing.pay(item.itemId, code, paySource, RequestPayNdAction.payScene)
        // Billing answers at once here: true dispatches a PayResult, and false dispatches null,
        // which listeners get as onCancel.
        PayUtils.dispatchPayResult(if (paid) PayUtils.PayResult() else null)
    }
}
