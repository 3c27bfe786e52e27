/*
 * Stores every given chapter through one editor and a single apply.
 */
package reward

import android.content.Context
import com.tormelin.shennong.utils.AppInfoUtils

/**
 * Keeps the chapters a reward unlocked, in private preferences, so that they stay unlocked: one
 * entry "<bookId>/<chapterId>" per chapter, holding the coins paid for it.
 */
object RewardHelper {

    const val PREFERENCES = "reward_unlocked_chapters"

    @JvmStatic
    fun unlockChapters(bookId: String?, coinCost: Int, vararg chapterIds: String) {
        val preferences = AppInfoUtils.getApplication()!!.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        for (chapterId in chapterIds) {
            // A null bookId gives the key "null/<chapterId>". For example, unlockChapters("b1", 0,
            // "1006") stores b1/1006 = 0, and a repeat call overwrites it.
            editor.putInt("$bookId/$chapterId", coinCost)
        }
        // apply changes the in-memory values at once and writes to disk in the background.
        editor.apply()
    }
}
