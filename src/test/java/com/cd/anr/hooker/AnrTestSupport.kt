/*
 * Helpers shared by the hooker tests: they load server config, drive the loopers' clock, read the
 * reports the checkers log and tell whether the process was killed. reports matches "report
 * name:<name>," with the comma, so a report named "slowJob" is not picked up by a search for
 * "slow".
 */
package com.cd.anr.hooker

import android.os.Looper
import android.os.Process
import com.tormelin.shennong.config.SnServerConfig
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import java.time.Duration

/** Loads the server config from JSON; null leaves it not loaded (all defaults). */
fun loadConfig(json: String?) {
    SnServerConfig.load(json ?: "{}")
    SnServerConfig.isConfigLoaded = json != null
}

/** Moves the clock on and runs what is due on the main and the background loopers. */
fun advance(millis: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    // Other loopers are idled after the main clock has moved, so their tasks that are due by then
    // also run.
    ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
}

/** The reports sent under that name, as CommonUtils logs them. */
fun reports(name: String): List<String> =
    ShadowLog.getLogsForTag("Matrix.CommonUtils").map { it.msg }.filter { it.startsWith("report name:$name,") }

fun killed() = ShadowProcess.wasKilled(Process.myPid())
