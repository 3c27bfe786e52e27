/*
 * Each public method builds a SpannableString and hands a range to apply, which sets one span for
 * each SpanStyle property that differs from plain text. floatSpan takes the range from the first
 * number in the text, while htmlSpan and styledSpan style from the start up to an end index. Null
 * or empty text always gives an empty string.
 */
package com.tormelin.frameutil

import android.content.Context
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import com.tormelin.bookread.ndb.util.html.HtmlParser

object SpanUtil {

    /**
     * An optional minus, digits, then groups after a dot or comma, so "-1,299.99" is a single
     * match.
     */
    private val NUMBER = Regex("-?\\d+(?:[.,]\\d+)*")

    /**
     * How a text is drawn: struck through, in a colour (null keeps the text's own), at a size
     * relative to the text's, and in a Typeface style (0 normal, 1 bold).
     */
    class SpanStyle {
        var strikeThrough = false
        var color: Int? = null
        var relativeSize = 1f
        var textStyle = 0
    }

    /**
     * Enlarges the price number (the first number, with its decimals) in the text by scale, and
     * draws it in textStyle and, unless colorRes is 0, in that colour resource. Text without a
     * number is enlarged as a whole.
     */
    fun floatSpan(context: Context, text: String?, scale: Float, colorRes: Int, textStyle: Int): CharSequence {
        if (text.isNullOrEmpty()) return ""
        val match = NUMBER.find(text)
        val style = SpanStyle()
        style.relativeSize = scale
        style.textStyle = textStyle
        if (colorRes != 0) {
            style.color = ContextCompat.getColor(context, colorRes)
        }
        val spannable = SpannableString(text)
        // The match range's last index is inclusive, hence the plus one: in "Now 4.99 off" the
        // match is 4..7, so the span covers 4 up to 8.
        apply(spannable, style, match?.range?.first ?: 0, match?.range?.last?.plus(1) ?: text.length)
        return spannable
    }

    /**
     * Parses the html text and draws it in style up to end (-1: to the end of the text).
     */
    fun htmlSpan(text: String?, imageGetter: Html.ImageGetter?, style: SpanStyle, end: Int): CharSequence {
        if (text.isNullOrEmpty()) return ""
        // The parsed html is copied into a SpannableString so spans can be set on it; end counts
        // characters of the parsed text, not of the html.
        val spannable = SpannableString(HtmlParser.fromHtml(text, imageGetter, null))
        apply(spannable, style, 0, end)
        return spannable
    }

    /**
     * Draws the text in style up to end (-1: to the end of the text).
     */
    fun styledSpan(text: String?, style: SpanStyle, end: Int): CharSequence {
        if (text.isNullOrEmpty()) return ""
        val spannable = SpannableString(text)
        apply(spannable, style, 0, end)
        return spannable
    }

    private fun apply(spannable: SpannableString, style: SpanStyle, start: Int, end: Int) {
        // A negative end, or one past the text, means the whole text: end 20 on a 10-character
        // text becomes 10.
        val last = if (end < 0 || end > spannable.length) spannable.length else end
        // An empty or inverted range, such as end 0, sets no span.
        if (start >= last) return
        val flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        if (style.strikeThrough) {
            spannable.setSpan(StrikethroughSpan(), start, last, flags)
        }
        style.color?.let { spannable.setSpan(ForegroundColorSpan(it), start, last, flags) }
        // A size of 1 would change nothing, so no span is set for it.
        if (style.relativeSize != 1f) {
            spannable.setSpan(RelativeSizeSpan(style.relativeSize), start, last, flags)
        }
        // The value goes to StyleSpan as a Typeface style; 0 is plain and sets no span.
        if (style.textStyle != 0) {
            spannable.setSpan(StyleSpan(style.textStyle), start, last, flags)
        }
    }
}
