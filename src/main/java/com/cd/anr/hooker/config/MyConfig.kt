/*
 * Reads the watchdog's switches, delays and stack-tag lists from SnServerConfig anew on every
 * call, with nothing cached here. Each getter passes its own default along with its key. The
 * delays for the scheduler and push checks are turned into Long for handler delays, and the rest
 * stay Int.
 */
package com.cd.anr.hooker.config

import com.tormelin.shennong.config.SnServerConfig

/**
 * The watchdog settings, read from the server config. Times are in ms; a "process" mode of 0
 * reports only, and a time of 0 turns its check off.
 */
object MyConfig {

    private fun readInt(key: String, defaultValue: Int) = SnServerConfig.getInt(key, defaultValue)

    /**
     * Only a value of exactly 1 turns a switch on; 2 or -1 counts as off.
     */
    private fun readSwitch(key: String) = readInt(key, 0) == 1

    /**
     * Splits on commas, trims and drops blanks: " a, b,,c " gives [a, b, c].
     */
    private fun readTags(key: String, defaultValue: String) =
        SnServerConfig.getString(key, defaultValue).split(",").map { it.trim() }.filter { it.isNotEmpty() }

    // JobInfoSchedulerService and job messages
    fun jobInfoSchedulerServiceDelayTime(): Long = readInt("jobInfoSchedulerServiceDelayTime", 59000).toLong()
    fun processJobInfoSchedulerService() = readInt("processJobInfoSchedulerService", 0)
    fun jobInfoBackTaskWay() = readInt("jobInfoBackTaskWay", 0)
    fun jobServiceMsgDelayTime() = readInt("jobServiceMsgDelayTime", 5000)
    fun jobServiceDelayCheckTime() = readInt("jobServiceDelayCheckTime", 0)
    fun processJobServiceMsg() = readInt("processJobServiceMsg", 0)
    fun jobMsgBackTaskWay() = readInt("jobMsgBackTaskWay", 0)
    fun jobHandlerMsgDelayTime() = readInt("jobHandlerMsgDelayTime", 10000)

    // Firebase push
    fun firebasePushDelayTime(): Long = readInt("firebasePushDelayTime", 50000).toLong()
    fun processFirebasePush() = readInt("processFirebasePush", 0)
    fun firebaseBackTaskWay() = readInt("firebaseBackTaskWay", 0)

    /** 1 measures with the wall clock, any other value with the uptime clock. */
    fun useCountTimeWay() = readInt("useCountTimeWay", 0)

    // Main thread checks
    fun mainThreadFullBlockedTime() = readInt("mainThreadFullBlockedTime", 0)
    /**
     * Returned as the raw config number, rather than through readSwitch like the other finish
     * flags.
     */
    fun isFinishMainThreadFullBlocked() = readInt("isFinishMainThreadFullBlocked", 0)
    fun mainThreadRealBlockedTime() = readInt("mainThreadRealBlockedTime", 0)
    fun isFinishMainThreadRealBlocked() = readSwitch("isFinishMainThreadRealBlocked")
    fun mainThreadLongBlockedTime() = readInt("mainThreadLongBlockedTime", 0)
    fun isFinishMainThreadLongBlocked() = readSwitch("isFinishMainThreadLongBlocked")
    fun getThreadBlockTime() = readInt("threadBlockTime", 0)
    fun isFinishBlockedThread() = readSwitch("isFinishBlockedThread")
    fun getBinderBlockTime() = readInt("binderBlockTime", 0)
    fun isFinishBlockedBinder() = readSwitch("isFinishBlockedBinder")
    fun getRenderBlockTime() = readInt("renderBlockTime", 0)
    fun isFinishBlockedRender() = readSwitch("isFinishBlockedRender")
    /**
     * The sample count isMainThreadFullBlocked needs before it can report a full block; 10 by
     * default.
     */
    fun stackSizeLimit() = readInt("stackSizeLimit", 10)
    fun stackSizeNomal() = readInt("stackSizeNomal", 5)

    // Stack tags, comma-separated in the config
    fun getThreadTagList() = readTags("threadTagList", "java.lang.Object.wait")
    fun getRenderTagList() = readTags("renderTagList", "J.N.")
    /**
     * The default list holds a binder call, a monitor wait and a thread park.
     */
    fun getBlockTags() = readTags("blockTags", "android.os.BinderProxy.transactNative,java.lang.Object.wait,sun.misc.Unsafe.park")

    /**
     * A finish is carried out in the background; in the foreground only when "finishInForeground" is 1.
     */
    fun isFinishApp(isFinish: Boolean, isAppForeground: Boolean) =
        isFinish && (!isAppForeground || readSwitch("finishInForeground"))
}
