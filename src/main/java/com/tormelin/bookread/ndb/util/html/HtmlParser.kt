/*
 * Turns an HTML string into styled text in the legacy parsing mode, with optional image and tag
 * handlers.
 */
package com.tormelin.bookread.ndb.util.html

import android.text.Html
import android.text.Spanned

object HtmlParser {

    fun fromHtml(source: String, imageGetter: Html.ImageGetter?, tagHandler: Html.TagHandler?): Spanned {
        return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler)
    }
}
