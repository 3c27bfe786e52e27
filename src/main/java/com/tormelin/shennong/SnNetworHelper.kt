/*
 * Each helper registers one AppStateObserver, which counts started activities and remembers the
 * last resumed one. The companion keeps one helper per application object and hands out its
 * observer.
 */
package com.tormelin.shennong

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.tormelin.shennong.utils.AppInfoUtils
import java.lang.ref.WeakReference

/**
 * One helper per application. When made (at the first getInstance()), it registers its
 * AppStateObserver on the application, so the host calls getInstance() early, in its
 * Application.onCreate, to see every activity.
 */
class SnNetworHelper private constructor(private val application: Application?) {

    /**
     * Registration happens once per helper, and a helper made for a new application registers a
     * new observer there.
     */
    private val observer = AppStateObserver().also { application?.registerActivityLifecycleCallbacks(it) }

    fun isAppForeground(): Boolean = observer.isAppForeground()

    /** Follows the activities: started ones make the app foreground, the last resumed one is on top. */
    class AppStateObserver : Application.ActivityLifecycleCallbacks {
        // Started minus stopped: two activities started and one stopped leave 1, so the app is
        // still foreground.
        @Volatile
        private var startedCount = 0

        @Volatile
        private var topActivity: WeakReference<Activity>? = null

        fun isAppForeground(): Boolean = startedCount > 0

        fun getTopActivity(): Activity? = topActivity?.get()

        override fun onActivityStarted(activity: Activity) {
            startedCount++
        }

        override fun onActivityStopped(activity: Activity) {
            // Never goes below zero: an activity started before registration can stop without a
            // counted start.
            if (startedCount > 0) startedCount--
        }

        override fun onActivityResumed(activity: Activity) {
            // A weak reference, so holding the top activity does not keep it from being collected.
            topActivity = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Cleared only when the top activity itself is destroyed; other activities being
            // destroyed leave it.
            if (topActivity?.get() === activity) topActivity = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    companion object {
        private var instance: SnNetworHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): SnNetworHelper {
            val app = AppInfoUtils.getApplication()
            // The stored helper is reused only for the same application object; any other, null
            // included, gets a new helper.
            return instance?.takeIf { it.application === app } ?: SnNetworHelper(app).also { instance = it }
        }

        /**
         * Goes through getInstance, so the first read creates and registers the helper.
         */
        val appStateObserver: AppStateObserver
            get() = getInstance().observer

        /** Every live thread's name and stack, for reports. */
        fun getAllStackElements(): String =
            Thread.getAllStackTraces().entries.joinToString("\n") { (thread, stack) ->
                thread.name + ":\n\tat " + stack.joinToString("\n\tat ")
            }
    }
}
