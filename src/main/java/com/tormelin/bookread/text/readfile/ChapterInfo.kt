package com.tormelin.bookread.text.readfile

/** The chapter being read: its book and chapter ids. */
class ChapterInfo(val bookId: String?, val chapterId: String?)
