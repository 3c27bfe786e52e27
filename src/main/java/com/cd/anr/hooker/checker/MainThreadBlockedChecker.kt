/*
 * Decides, once a main-thread stall of blockDurationMillis has been measured, whether that stall
 * matches one of several configured block patterns. A match is reported through
 * CommonUtils.reportData and may end the process through CommonUtils.exitApp. check is the public
 * entry point: it runs the full-block, JobHandler, stack-and-message and long-block checks in that
 * order, each gated by thresholds from MyConfig and stack matching in CommonUtils. The private
 * wait, binder and renderer checks follow the same threshold, match, report and exit shape. A
 * second group reaches the top activity's ViewRootImpl through view parents and reads or calls its
 * traversal members by reflection, with lastPostTime throttling main-thread posts.
 */
package com.cd.anr.hooker.checker

import android.text.TextUtils
import com.cd.anr.hooker.config.MyConfig
import com.cd.anr.hooker.util.CommonUtils
import com.tormelin.shennong.SnNetworHelper
import com.tormelin.shennong.config.SnServerConfig
import com.tormelin.shennong.debug.DebugConfig
import com.tormelin.shennong.utils.AppInfoUtils
import com.tencent.matrix.trace.data.StackTraceData
import com.tencent.matrix.util.MatrixHandlerThread
import com.tencent.matrix.util.MatrixLog
import com.tencent.matrix.util.ReflectUtils
import com.tencent.matrix.util.StackUtil
import java.lang.reflect.Field
import kotlin.math.abs

/**
 * Stateless apart from lastPostTime and the cached reflective fields, so every caller shares one
 * set of them.
 */
object MainThreadBlockedChecker {

    private const val TAG = "Matrix.MainThreadBlockedChecker"

    /**
     * Matches the stack against each configured thread tag in turn and reports the first tag that
     * matches; anrStartTime is accepted but not read here.
     */
    private fun checkThreadLocked(
        threadName: String?,
        type: Int,
        takenTime: Long,
        cpuTime: Long,
        blockDurationMillis: Long,
        anrStartTime: Long,
        stackList: List<StackTraceData>?
    ) {
        val threadBlockTime = MyConfig.getThreadBlockTime()
        if (DebugConfig.isDebug())
            MatrixLog.e(TAG, "checkThreadBlock  --> duration : $blockDurationMillis, threadBlockTime : $threadBlockTime")
        // Thresholds below 3600 switch the check off, and the test is inclusive: a threshold of
        // 5000 fires for a duration of exactly 5000 but not 4999.
        if (threadBlockTime >= 3600 && threadBlockTime <= blockDurationMillis) {
            // Stacks shorter than stackSizeLimit return early, because the tag matchers are called
            // with that same limit.
            if (stackList.isNullOrEmpty() || stackList.size < MyConfig.stackSizeLimit())
                return
            // If the tag list is empty the loop never runs, so isBlocked stays true and the
            // default tag is the one reported.
            var isBlocked = true
            var tag = "java.lang.Object.wait"
            for (item in MyConfig.getThreadTagList()) {
                tag = item
                isBlocked = CommonUtils.isStartsWithTag(stackList, tag, MyConfig.stackSizeLimit())
                if (isBlocked) {
                    break
                }
            }
            MatrixLog.e(TAG, "checkThreadBlock  --> isBlocked : $isBlocked")
            if (isBlocked) {
                val isAppForeground = SnNetworHelper.appStateObserver.isAppForeground()
                // The per-check switch and the foreground state are combined by
                // MyConfig.isFinishApp, so a matched block may be reported without ending the app.
                val isFinish = MyConfig.isFinishApp(MyConfig.isFinishBlockedThread(), isAppForeground)
                val sb = StringBuilder().apply {
                    append("tag:").append(tag).append(",")
                    append("threadBlockTime:").append(threadBlockTime).append(",")
                    append("switch:").append(MyConfig.isFinishBlockedThread()).append(",")
                    append("isFinish:").append(isFinish).append(",")
                    append("isAppForeground:").append(isAppForeground).append(",")
                    // The list is appended through its toString, so the report carries every frame
                    // after the summary fields.
                    append(stackList)
                }
                CommonUtils.reportData("checkThreadBlock", sb.toString(), threadName, type, takenTime, cpuTime, blockDurationMillis)
                if (isFinish) {
                    CommonUtils.exitApp()
                }
            }
        }
    }

    /**
     * Same gate as the wait check, but with the binder threshold and one call that tests all
     * configured block tags together instead of looping over single tags.
     */
    private fun checkAndProcessBinder(
        threadName: String?,
        type: Int,
        takenTime: Long,
        cpuTime: Long,
        blockDurationMillis: Long,
        anrStartTime: Long,
        stackList: List<StackTraceData>?
    ) {
        val binderBlockTime = MyConfig.getBinderBlockTime()
        if (DebugConfig.isDebug())
            MatrixLog.i(TAG, "checkAndProcessBinder  --> duration : $blockDurationMillis, binderBlockTime : $binderBlockTime, ${StackUtil.getMainThreadJavaStackTrace()}")
        if (binderBlockTime >= 3600 && binderBlockTime <= blockDurationMillis) {
            if (stackList.isNullOrEmpty() || stackList.size < MyConfig.stackSizeLimit())
                return
            // The whole tag list goes to CommonUtils.isStartsWithTags, so no single matching tag
            // is known or reported here.
            val isBlocked = CommonUtils.isStartsWithTags(stackList, MyConfig.getBlockTags(), MyConfig.stackSizeLimit())
            MatrixLog.e(TAG, "checkAndProcessBinder  --> isBlocked : $isBlocked")
            if (isBlocked) {
                val isAppForeground = SnNetworHelper.appStateObserver.isAppForeground()
                val isFinish = MyConfig.isFinishApp(MyConfig.isFinishBlockedBinder(), isAppForeground)
                CommonUtils.reportData("checkAndProcessBinder", "binderBlockTime: $binderBlockTime," +
                        "switch:${MyConfig.isFinishBlockedBinder()}," +
                        "isFinish:$isFinish," +
                        "isAppForeground:$isAppForeground,$stackList", threadName, type, takenTime, cpuTime, blockDurationMillis)
                if (isFinish) {
                    CommonUtils.exitApp()
                }
            }
        }
    }

    /**
     * Renderer variant of the tag loop, using the render threshold, render tags and render finish
     * switch.
     */
    private fun checkRendererTimeout(
        threadName: String?,
        type: Int,
        takenTime: Long,
        cpuTime: Long,
        blockDurationMillis: Long,
        anrStartTime: Long,
        stackList: List<StackTraceData>?
    ) {
        val renderBlockTime = MyConfig.getRenderBlockTime()
        if (DebugConfig.isDebug())
            MatrixLog.i(TAG, "checkRendererTimeout  --> duration : $blockDurationMillis, renderBlockTime : $renderBlockTime")
        if (renderBlockTime >= 3600 && renderBlockTime <= blockDurationMillis) {
            if (stackList.isNullOrEmpty() || stackList.size < MyConfig.stackSizeLimit()) {
                return
            }
            var isBlocked = true
            var tag = "J.N."
            // Breaks on the first matching tag; with an empty list isBlocked stays true and the
            // default tag is logged and reported.
            for (renderTag in MyConfig.getRenderTagList()) {
                tag = renderTag
                isBlocked = CommonUtils.isStartsWithTag(stackList, tag, MyConfig.stackSizeLimit())
                if (isBlocked) {
                    break
                }
            }
            MatrixLog.e(TAG, "checkRendererTimeout  --> isBlocked : $isBlocked, tag : $tag")
            if (isBlocked) {
                val isAppForeground = SnNetworHelper.appStateObserver.isAppForeground()
                val isFinish = MyConfig.isFinishApp(MyConfig.isFinishBlockedRender(), isAppForeground)
                CommonUtils.reportData("checkRendererTimeout", "tag:$tag," +
                        "renderBlockTime:$renderBlockTime," +
                        "switch:${MyConfig.isFinishBlockedRender()}," +
                        "isFinish:$isFinish," +
                        "isAppForeground:$isAppForeground,$stackList", threadName, type, takenTime, cpuTime, blockDurationMillis)
                if (isFinish) {
                    CommonUtils.exitApp()
                }
            }
        }
    }

    /**
     * The checks run in a fixed order, so an earlier one that calls exitApp comes before any later
     * one; the long-block check only applies when its configured time is above 10000 ms.
     */
    fun check(
        threadName: String?,
        type: Int,
        takenTime: Long,
        cpuTime: Long,
        blockDurationMillis: Long,
        anrStartTime: Long,
        stack: List<StackTraceData>
    ) {
        // 主线程完全卡死
        checkMainThreadFullBlocked(threadName, type, takenTime, cpuTime, blockDurationMillis, anrStartTime, stack)
        // JobService handler超时
        checkJobHandlerMessageTimeout(threadName, type, takenTime, cpuTime, blockDurationMillis, anrStartTime, stack)
        // 主线程真实卡顿，卡死等待消息
        checkMainThreadBlockedByStackAndMessage(threadName, type, takenTime, cpuTime, blockDurationMillis, anrStartTime, stack)
        // 主线程长时间卡顿
        if (MyConfig.mainThreadLongBlockedTime() > 10000) { // > 10s
            // Example: with mainThreadLongBlockedTime 12000, a 13000 ms stall goes on and an 11000
            // ms stall stops here.
            if (blockDurationMillis >= MyConfig.mainThreadLongBlockedTime()) { // ANR时长大于卡死阈值
                // A main thread flagged idle is never treated as long-blocked, whatever the
                // duration.
                if (!CommonUtils.isMainThreadIdle) {
                    // 主线程长时间卡死
                    val blockMessageTimeout = AppInfoUtils.getBlockMessageTimeout()
                    // All three conditions must hold; a blockMessageTimeout of -5000 passes, while
                    // -3000 fails on size and 5000 fails on sign.
                    val isBlockedRet = CommonUtils.isMainThreadBlocked && blockMessageTimeout < 0 && abs(blockMessageTimeout) >= 4500
                    if (isBlockedRet) {
                        val shouldFinish = MyConfig.isFinishMainThreadLongBlocked() && isBlockedRet
                        val isAppForeground = SnNetworHelper.appStateObserver.isAppForeground()
                        val isFinish = MyConfig.isFinishApp(shouldFinish, isAppForeground)
                        // Reports with a fixed type of 3 instead of the caller's type, and
                        // captures fresh stacks (all threads plus the current main-thread Java
                        // stack) rather than the passed-in list.
                        CommonUtils.reportData("mainThreadLongBlocked", "BlockedTime:${MyConfig.mainThreadLongBlockedTime()},isBlocked:$isBlockedRet,switch:${MyConfig.isFinishMainThreadLongBlocked()},isFinish:$isFinish,isAppForeground:$isAppForeground,bmt:$blockMessageTimeout,astacks:${SnNetworHelper.getAllStackElements()},stack:${StackUtil.getMainThreadJavaStackTrace()}", threadName, 3, takenTime, cpuTime, blockDurationMillis)
                        if (isFinish) {
                            CommonUtils.exitApp()
                        }
                    }
                }
            }
        }
    }

    /**
     * JobService handler超时
     */
    fun checkJobHandlerMessageTimeout(
        threadName: String?,
        type: Int,
        takenTime: Long,
        cpuTime: Long,
        blockDurationMillis: Long,
        anrStartTime: Long,
        stack: List<StackTraceData>
    ) {
        // The comparison with true makes a null threadName skip the whole check.
        if (threadName?.contains("android.app.job.JobServiceEngine\$JobHandler") == true) {
            if (MyConfig.jobHandlerMsgDelayTime() > 0) {
                val isAppForeground = SnNetworHelper.appStateObserver.isAppForeground()
                // 初始化配置未加载
                if (!SnServerConfig.isConfigLoaded) {
                    // When server config has not loaded yet, the timeout is reported and the app
                    // exits without looking at duration, switch or foreground state.
                    CommonUtils.reportData("jobHandlerMessageTimeout", "isConfigLoaded:false,isFinish:true,isAppForeground:$isAppForeground,process:${MyConfig.processJobServiceMsg()},delayTime:${MyConfig.jobHandlerMsgDelayTime()},$stack", threadName, type, takenTime, cpuTime, blockDurationMillis)
                    CommonUtils.exitApp()
                    return
                }
                // Example: delay 8000 and a 9000 ms stall gives true; a 7000 ms stall gives false.
                val isFinish = blockDurationMillis >= MyConfig.jobHandlerMsgDelayTime()
                // 要结束app的值为2，表示发生JobHandler消息超时，直接结束app
                if (MyConfig.processJobServiceMsg() == 2 && isFinish) {
                    // A process value of 2 with an exceeded delay exits straight away, bypassing
                    // isFinishApp and the foreground state.
                    CommonUtils.reportData("jobHandlerMessageTimeout", "isFinish:$isFinish,isAppForeground:$isAppForeground,process:${MyConfig.processJobServiceMsg()},delayTime:${MyConfig.jobHandlerMsgDelayTime()},$stack", threadName, type, takenTime, cpuTime, blockDurationMillis)
                    CommonUtils.exitApp()
                    return
                }
                // Only a process value of 1 asks to finish on this path; any other value still
                // reports, but passes false to isFinishApp.
                val shouldFinish = isFinish && MyConfig.processJobServiceMsg() == 1
                val isRealFinish = MyConfig.isFinishApp(shouldFinish, isAppForeground)
                // Runs whenever the delay is configured and config is loaded, so timeouts are
                // reported even when the app is kept alive.
                CommonUtils.reportData("jobHandlerMessageTimeout", "isFinish:$isRealFinish,isAppForeground:$isAppForeground,process:${MyConfig.processJobServiceMsg()},delayTime:${MyConfig.jobHandlerMsgDelayTime()},$stack", threadName, type, takenTime, cpuTime, blockDurationMillis)
                if (isRealFinish) {
                    CommonUtils.exitApp()
                }
            }
        }
    }

    /**
     * 主线程真实卡顿，卡死等待消息
     */
    fun checkMainThreadBlockedByStackAndMessage(
        threadName: String?,
        type: Int,
        takenTime: Long,
        cpuTime: Long,
        blockDurationMillis: Long,
        anrStartTime: Long,
        stack: List<StackTraceData>
    ) {
        // Only calls whose type is 1 are examined; every other type returns without reading
        // config.
        if (type != 1) {
            return
        }
        val blockTime = MyConfig.mainThreadRealBlockedTime()
        if (DebugConfig.isDebug())
            MatrixLog.i(TAG, "checkMainThreadBlockedByStackAndMessage  --> duration : $blockDurationMillis, mainThreadRealBlockedTime : $blockTime")
        // Strict comparison: a 5000 threshold needs more than 5000 ms, unlike the inclusive tests
        // in the private checks.
        if (blockTime >= 3600 && blockDurationMillis > blockTime) {
            // Uses the extended matcher with stackSizeNomal, and an idle main thread is never
            // reported here.
            if (!CommonUtils.isMainThreadIdle && CommonUtils.isStartsWithTagsExt(stack, MyConfig.getBlockTags(), MyConfig.stackSizeNomal())) {
                val isAppForeground = SnNetworHelper.appStateObserver.isAppForeground()
                val isFinish = MyConfig.isFinishApp(MyConfig.isFinishMainThreadRealBlocked(), isAppForeground)
                CommonUtils.reportData(
                    "checkMainThreadBlockedByStackAndMessage",
                    "blockedTime:$blockTime," +
                            "switch:${MyConfig.isFinishMainThreadRealBlocked()}," +
                            "isFinish:$isFinish," +
                            "isAppForeground:$isAppForeground,$stack",
                    threadName, type, takenTime, cpuTime, blockDurationMillis
                )
                if (isFinish) CommonUtils.exitApp()
            }
        }
    }

    /**
     * 主线程完全卡死
     */
    fun checkMainThreadFullBlocked(
        threadName: String?,
        type: Int,
        takenTime: Long,
        cpuTime: Long,
        blockDurationMillis: Long,
        anrStartTime: Long,
        stack: List<StackTraceData>
    ) {
        val fullBlockedTime = MyConfig.mainThreadFullBlockedTime()
        if (DebugConfig.isDebug())
            MatrixLog.i(TAG, "checkMainThreadFullBlocked  --> duration : $blockDurationMillis, mainThreadFullBlockedTime : $fullBlockedTime")
        // The same 3600 gate as the other checks, with a strict duration test.
        if (fullBlockedTime >= 3600 && blockDurationMillis > fullBlockedTime) {
            if (CommonUtils.isMainThreadFullBlocked(stack)) {
                // A switch value of 2 exits without reporting or checking the foreground state.
                if (MyConfig.isFinishMainThreadFullBlocked() == 2) {
                    CommonUtils.exitApp()
                    return
                }
                val isAppForeground = SnNetworHelper.appStateObserver.isAppForeground()
                // Any positive switch asks to finish, subject to isFinishApp; zero or below only
                // reports.
                val isFinish = MyConfig.isFinishApp(MyConfig.isFinishMainThreadFullBlocked() > 0, isAppForeground)
                CommonUtils.reportData(
                    "checkMainThreadFullBlocked",
                    "fullBlockedTime:$fullBlockedTime," +
                            "switch:${MyConfig.isFinishMainThreadFullBlocked()}," +
                            "isFinish:$isFinish," +
                            "isAppForeground:$isAppForeground,$stack",
                    threadName, type, takenTime, cpuTime, blockDurationMillis
                )
                if (isFinish) CommonUtils.exitApp()
            }
        }
    }

    // 上次的Runnable的Post时间
    private var lastPostTime: Long = 0L

    /**
     * lastPostTime is shared with setLastPostTime and unscheduleTraversals, which also updates it.
     */
    fun getLastPostTime(): Long {
        return lastPostTime
    }

    /**
     * Returns null when there is no top activity, window or decor view, or when no parent has the
     * exact class name; any Throwable is logged and also gives null.
     */
    fun getViewRootImpl(): Any? {
        val topActivity = AppInfoUtils.getTopActivity()
        try {
            val decorView = topActivity?.window?.decorView
            decorView?.apply {
                // Inside apply, the right-hand parent is the decor view's parent, so the walk
                // starts one level above the decor view.
                var parent = parent
                while (parent != null) {
                    // Compares the exact runtime class name, so a subclass of ViewRootImpl would
                    // not be found.
                    if (TextUtils.equals(parent.javaClass.name, "android.view.ViewRootImpl")) {
                        MatrixLog.i(TAG, "getViewRootImplInfo  --->  viewRootImpl : $parent")
                        return parent
                    }
                    parent = parent.parent
                }
            }
        } catch (e: Throwable) {
            MatrixLog.e(TAG, "findInputEventReceiver  --->  error : $e")
        }
        return null
    }

    /**
     * Returns an empty string on any failure, because both reflective reads happen before anything
     * is appended.
     */
    fun getViewRootImplBarrierInfo(): String? {
        val stringBuilder = StringBuilder()
        try {
            val viewRootImpl = getViewRootImpl()
            // 根据字段名获取字段
            if (mTraversalScheduledField == null)
                // Each field is cached after the first successful lookup; a null result is looked
                // up again on the next call.
                mTraversalScheduledField = ReflectUtils.getField(viewRootImpl?.javaClass, "mTraversalScheduled")
            if (mTraversalBarrierField == null)
                mTraversalBarrierField = ReflectUtils.getField(viewRootImpl?.javaClass, "mTraversalBarrier")
            // A null view root or missing field makes this cast throw, which the catch logs.
            mTraversalScheduled = mTraversalScheduledField?.get(viewRootImpl) as Boolean
            mTraversalBarrier = mTraversalBarrierField?.get(viewRootImpl) as Int
            stringBuilder.append("mTraversalScheduled:$mTraversalScheduled")
            stringBuilder.append(",")
            stringBuilder.append("mTraversalBarrier:$mTraversalBarrier")
        } catch (e: Throwable) {
            MatrixLog.e(TAG, "getViewRootImplBarrierInfo  --->  error : $e")
        }
        return stringBuilder.toString()
    }

    /**
     * Hold the last values read from ViewRootImpl and the cached Field objects used to read them;
     * they are shared across calls.
     */
    private var mTraversalScheduled = false
    private var mTraversalScheduledField: Field? = null
    private var mTraversalBarrier = 0
    private var mTraversalBarrierField: Field? = null

    /**
     * Overwrites the throttle timestamp, so a later unscheduleTraversals measures its 1000 ms
     * window from this value.
     */
    fun setLastPostTime(lastPostTime: Long) {
        MainThreadBlockedChecker.lastPostTime = lastPostTime
    }

    /**
     * Builds a fixed twenty-entry sample stack and logs what both tag matchers return for it with
     * a limit of 10, against the configured block tags.
     */
    fun testWvBlock() {
        val list = mutableListOf<StackTraceData>()
        list.add(StackTraceData("J.N._V_JJJO(Native Method)\\n", 0L))
        list.add(StackTraceData("J.N._Z_I(Native Method)\\nWV.ry.e(chromium-TrichromeWebViewGoogle", 0L))
        list.add(StackTraceData("J.N._J_ZJO(Native Method)\\nWV.XD.b", 0L))
        list.add(StackTraceData("J.N._J_ZJO(Native Method)\\nWV.XD.b", 0L))
        list.add(StackTraceData("J.N._J_ZJO(Native Method)\\nWV.XD.b", 0L))
        list.add(StackTraceData("J.N._J_ZJO(Native Method)\\nWV.XD.b", 0L))
        list.add(StackTraceData("J.N._J_ZJO(Native Method)\\nWV.XD.b", 0L))
        list.add(StackTraceData("J.N._J_ZJO(Native Method)\\nWV.XD.b", 0L))
        list.add(StackTraceData("J.N._Z(Native Method)\\nWV.sV.run", 0L))
        list.add(StackTraceData("J.N._V_O(Native Method)\\norg.chromium.android_webview", 0L))
        list.add(StackTraceData("J.N._I_Z(Native Method)\\norg.chromium.content.browser", 0L))
        list.add(StackTraceData("J.N._I_Z(Native Method)\\norg.chromium.content.browser", 0L))
        list.add(StackTraceData("J.N._I_Z(Native Method)\\norg.chromium.content.browser", 0L))
        list.add(StackTraceData("J.N._I_Z(Native Method)\\norg.chromium.content", 0L))
        list.add(StackTraceData("J.N._I_Z(Native Method)\\norg.chromium.content.browser", 0L))
        list.add(StackTraceData("J.N._V(Native Method)\\norg.chromium.content.browser", 0L))
        list.add(StackTraceData("J.N._V(Native Method)\\norg.chromium.content.browser", 0L))
        list.add(StackTraceData("J.N._V(Native Method)\\norg.chromium.content.browser", 0L))
        list.add(StackTraceData("J.N._V(Native Method)\\norg.chromium.content.browser", 0L))
        list.add(StackTraceData("J.N._V(Native Method)\\norg.chromium.content.browser", 0L))
        // The extended and plain matchers get the same list and limit, so the log compares their
        // results side by side.
        val isStartsWithTagsExt = CommonUtils.isStartsWithTagsExt(list, MyConfig.getBlockTags(), 10)
        val isBlocked = CommonUtils.isStartsWithTags(list, MyConfig.getBlockTags(), 10)
        MatrixLog.e(TAG, "testWvBlock  --> isBlocked : $isBlocked")
        MatrixLog.e(TAG, "testWvBlock  --> isBlocked : $isBlocked" + ",  isStartsWithTagsExt : $isStartsWithTagsExt")
    }

    /**
     * Calls unscheduleTraversals on the view root when one is found, then posts at most one
     * main-thread message per 1000 ms.
     */
    fun unscheduleTraversals() {
        val viewRootImpl = getViewRootImpl()
        if (viewRootImpl != null)
            // Invoked by method name through CommonUtils.invokeMyMethod, because the method is not
            // reachable through the declared type Any.
            CommonUtils.invokeMyMethod(viewRootImpl, "unscheduleTraversals")
        val currentTimeMillis = System.currentTimeMillis()
        // Example: with lastPostTime 10000, a call at 10500 posts nothing, and a call at 11000
        // posts and sets lastPostTime to 11000.
        if (currentTimeMillis - lastPostTime >= 1000) {
            lastPostTime = currentTimeMillis
            // 保证主线程在执行任务
            MatrixHandlerThread.getDefaultMainHandler().post {
                MatrixLog.i(TAG, "run in main thread")
            }
        }
    }
}
