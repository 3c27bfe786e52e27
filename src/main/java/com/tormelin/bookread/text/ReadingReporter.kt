/*
 * Sends one reading_report analytics event with the event type, whether it was an exposure, and
 * the open book and chapter.
 */
package com.tormelin.bookread.text

import com.tormelin.analytics.AnalyticsRecorder
import com.tormelin.bookread.text.readfile.BookChapterInfo
import org.json.JSONObject

object ReadingReporter {

    /**
     * A reading event of the given type (48: paid from a return-push dialog) in the chapter being
     * read.
     */
    fun report(isExpose: Boolean, type: Int, bookChapterInfo: BookChapterInfo?) {
        val data = JSONObject()
        data.put("type", type)
        data.put("expose", isExpose)
        // Without chapter info the event is sent without book_id and chapter_id.
        bookChapterInfo?.let {
            data.put("book_id", it.bookId)
            data.put("chapter_id", it.chapterId)
        }
        AnalyticsRecorder.record("reading_report", data)
    }
}
