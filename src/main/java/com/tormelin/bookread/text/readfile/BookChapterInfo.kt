package com.tormelin.bookread.text.readfile

/**
 * The book and chapter being read when a dialog shows, for the reports.
 */
class BookChapterInfo(val bookId: String?, val chapterId: String?)
