/*
 * Reaches the application, the top activity and the main queue's head through reflection and
 * SnNetworHelper.
 */
package com.tormelin.shennong.utils

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import android.os.SystemClock
import com.tormelin.shennong.SnNetworHelper

object AppInfoUtils {

    /** The running application, from ActivityThread; null before it is made. */
    @JvmStatic
    fun getApplication(): Application? = try {
        // currentApplication is static, hence invoke with null; any failure gives null.
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
    } catch (e: Throwable) {
        null
    }

    @JvmStatic
    fun getTopActivity(): Activity? = SnNetworHelper.appStateObserver.getTopActivity()

    /**
     * The main queue's head message time less now: negative when that message is overdue by as
     * much, 0 when the queue is empty or cannot be read.
     */
    @JvmStatic
    fun getBlockMessageTimeout(): Long = try {
        val queue = Looper.getMainLooper().queue
        val field = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }
        // The head is read while holding the queue's monitor.
        val head = synchronized(queue) { field.get(queue) as Message? }
        // A head due at uptime 1000 with now at 1300 gives -300, overdue by 300 ms.
        if (head == null) 0 else head.`when` - SystemClock.uptimeMillis()
    } catch (e: Throwable) {
        0
    }
}
