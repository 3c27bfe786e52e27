/*
 * Joins a price and an optional original price into one styled text.
 */
package com.tormelin.shelfpop

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan

object PriceTextUtils {

    /**
     * The price, followed on a second line by the original price struck through and smaller when
     * there is one; null without a price.
     */
    fun combinePrice(price: String?, originalPrice: String?): CharSequence? {
        if (price.isNullOrEmpty()) return null
        val builder = SpannableStringBuilder(price)
        if (!originalPrice.isNullOrEmpty()) {
            builder.append("\n")
            // The span starts after the newline: "$4.99" and "$9.99" give "$4.99\n$9.99", styled
            // from 6 to 11.
            val start = builder.length
            builder.append(originalPrice)
            builder.setSpan(StrikethroughSpan(), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The original price is drawn at 0.8 of the price's size.
            builder.setSpan(RelativeSizeSpan(0.8f), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }
}
