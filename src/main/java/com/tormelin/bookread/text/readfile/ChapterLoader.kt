/*
 * Reads the book and chapter ids from a reading screen's launch intent.
 */
package com.tormelin.bookread.text.readfile

import android.app.Activity

/** Loads the chapter a reading screen shows, from the book and chapter ids it was opened with. */
object ChapterLoader {

    const val EXTRA_BOOK_ID = "bookId"

    const val EXTRA_CHAPTER_ID = "chapterId"

    @JvmStatic
    fun load(activity: Activity?): ChapterInfo? {
        // No activity gives null; an activity without these extras gives an info whose ids are
        // null.
        val intent = activity?.intent ?: return null
        return ChapterInfo(intent.getStringExtra(EXTRA_BOOK_ID), intent.getStringExtra(EXTRA_CHAPTER_ID))
    }
}
