/*
 * Builds price texts from the server's price title. The five-argument form rewrites the title's
 * amount as the original price, in the same number format.
 */
package com.tormelin.localprice

import java.util.Locale

object LocalPriceHelper {

    private val NUMBER = Regex("\\d+(?:\\.\\d+)?")

    /**
     * The price text of the product itemId paid through the pay way code. The server writes it
     * in the shop's currency, which is the one shown here.
     */
    fun getPriceText(title: String?, itemId: String?, code: String?): String? {
        return title
    }

    /**
     * The price text of the product itemId at originalPrice: title with its amount replaced by
     * originalPrice, written with as many decimals as title's amount. price is the amount the
     * item sells at.
     */
    fun getPriceText(title: String?, itemId: String?, code: String?, originalPrice: Float, price: Float): String? {
        val text = getPriceText(title, itemId, code) ?: return null
        // A title without a number is returned unchanged.
        val amount = NUMBER.find(text) ?: return text
        // The decimals are counted from the title's amount: "4.99" gives 2, "30" gives 0.
        val decimals = amount.value.substringAfter('.', "").length
        // Locale.US keeps the dot as decimal separator: 9.5 with 2 decimals becomes "9.50", with 0
        // decimals "10".
        val formatted = String.format(Locale.US, "%.${decimals}f", originalPrice)
        // Only the first number is replaced, so "US$4.99" with 9.5 becomes "US$9.50".
        return text.replaceRange(amount.range, formatted)
    }
}
