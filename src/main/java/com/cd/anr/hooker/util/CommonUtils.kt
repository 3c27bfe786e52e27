/*
 * Shared helpers for the ANR watchdog. They cover one-line report logging, killing the process,
 * and reflective calls into hooked classes. They also provide the clock DelayAction measures time
 * with, and checks over sampled main-thread stacks and over the main thread's live state.
 */
package com.cd.anr.hooker.util

import android.os.Looper
import android.os.Process
import android.os.SystemClock
import com.cd.anr.hooker.config.MyConfig
import com.tencent.matrix.trace.data.StackTraceData
import com.tencent.matrix.util.MatrixLog
import com.tormelin.shennong.SnNetworHelper

/**
 * Of the stack checks: with tags [A, B], limit 3 and stacks starting A, B, A, isStartsWithTags is
 * false, because no single tag starts all three, while isStartsWithTagsExt is true. Fewer samples
 * than limit make every tag check false.
 */
object CommonUtils {
    private const val TAG = "Matrix.CommonUtils"

    /** Sends one report: a single MatrixLog line, line breaks in the detail written as "\n". */
    @JvmOverloads
    fun reportData(
        name: String?,
        detail: String?,
        key: String?,
        type: Int,
        takenTime: Long,
        cpuTime: Long,
        duration: Long,
        timeStamp: Long = System.currentTimeMillis()
    ) {
        // Escaping line breaks keeps a multi-line detail, such as a stack, on one log line;
        // @JvmOverloads lets Java callers leave out timeStamp, which is then the wall-clock time
        // of the call.
        MatrixLog.i(
            TAG, "report name:$name, key:$key, type:$type, takenTime:$takenTime, cpuTime:$cpuTime, " +
                    "duration:$duration, timeStamp:$timeStamp, detail:${detail?.replace("\n", "\\n")}"
        )
    }

    /** Kills this process. */
    fun exitApp() {
        MatrixLog.e(TAG, "exitApp --> pid : ${Process.myPid()}")
        // Kills only this process, by its own pid; the log line comes first so the exit shows in
        // the log.
        Process.killProcess(Process.myPid())
    }

    fun exitAppWhenBackground() {
        if (!SnNetworHelper.getInstance().isAppForeground()) {
            exitApp()
        }
    }

    /** Calls the one-argument method of that name declared by the class, on target. */
    fun invokeMethodByName(className: String, methodName: String, target: Any?, arg: Any?) {
        try {
            // Only methods declared by that class itself are searched; first throws when none
            // matches, and the catch below logs that like any other reflection failure.
            val method = Class.forName(className).declaredMethods.first { it.name == methodName && it.parameterTypes.size == 1 }
            // Allows calling a private method.
            method.isAccessible = true
            method.invoke(target, arg)
        } catch (e: Throwable) {
            MatrixLog.e(TAG, "invokeMethodByName --> $className.$methodName error : $e")
        }
    }

    /** Calls target's no-argument method of that name, declared by its class or a superclass. */
    fun invokeMyMethod(target: Any, name: String): Any? {
        try {
            // Walks up from the runtime class, so a method declared in a superclass is found; the
            // lowest declaration wins.
            var clazz: Class<*>? = target.javaClass
            while (clazz != null) {
                val method = clazz.declaredMethods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
                if (method != null) {
                    method.isAccessible = true
                    return method.invoke(target)
                }
                clazz = clazz.superclass
            }
        } catch (e: Throwable) {
            MatrixLog.e(TAG, "invokeMyMethod --> $name error : $e")
        }
        // Null covers three cases alike: no such method, a failed call, or a method that returned
        // null or nothing.
        return null
    }

    /** Now, on the clock that MyConfig.useCountTimeWay() chooses. */
    fun getStartTime(): Long =
        if (MyConfig.useCountTimeWay() == 1) System.currentTimeMillis() else SystemClock.uptimeMillis()

    /** The first limit sampled stacks all start with tag. */
    fun isStartsWithTag(stack: List<StackTraceData>, tag: String, limit: Int): Boolean =
        stack.size >= limit && stack.take(limit).all { it.stack.startsWith(tag) }

    /** One of the tags starts each of the first limit sampled stacks. */
    fun isStartsWithTags(stack: List<StackTraceData>, tags: List<String>, limit: Int): Boolean =
        tags.any { isStartsWithTag(stack, it, limit) }

    /** Each of the first limit sampled stacks starts with one of the tags, not necessarily the same. */
    fun isStartsWithTagsExt(stack: List<StackTraceData>, tags: List<String>, limit: Int): Boolean =
        stack.size >= limit && stack.take(limit).all { data -> tags.any { data.stack.startsWith(it) } }

    /** Enough samples, and all the same stack: the main thread did not move. */
    fun isMainThreadFullBlocked(stack: List<StackTraceData>): Boolean =
        stack.isNotEmpty() && stack.size >= MyConfig.stackSizeLimit() && stack.all { it.stack == stack[0].stack }

    /** The main thread waits for its next message. */
    val isMainThreadIdle: Boolean
        get() = Looper.getMainLooper().thread.stackTrace.any {
            // MessageQueue.nativePollOnce is where the Looper sleeps while no message is due, so
            // finding it anywhere in the main thread's stack counts as idle.
            it.className == "android.os.MessageQueue" && it.methodName == "nativePollOnce"
        }

    /** The main thread waits on a lock or a condition rather than running. */
    val isMainThreadBlocked: Boolean
        get() = Looper.getMainLooper().thread.state.let {
            // NEW, RUNNABLE and TERMINATED count as not blocked.
            it == Thread.State.BLOCKED || it == Thread.State.WAITING || it == Thread.State.TIMED_WAITING
        }
}
