/*
 * Checks MainThreadBlockedChecker.check. From a thread name, a message type, a block duration and
 * sampled stacks, it judges whether the main thread is fully blocked, blocked in binder and wait
 * calls, or blocked for a long time, and then reports, kills or both according to the configured
 * switch. Samples carry their index as their time, and the last test covers the ViewRootImpl
 * traversal barrier helpers.
 */
package com.cd.anr.hooker.checker

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.cd.anr.hooker.killed
import com.cd.anr.hooker.loadConfig
import com.cd.anr.hooker.reports
import com.tencent.matrix.trace.data.StackTraceData
import com.tormelin.shennong.SnNetworHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainThreadBlockedCheckerTest {
    private val jobHandler = "android.app.job.JobServiceEngine\$JobHandler"

    private fun samples(vararg stacks: String) = stacks.mapIndexed { i, s -> StackTraceData(s, i.toLong()) }

    /**
     * Ten identical wait samples. binderThenWait has five samples, alternating a binder call at
     * even indices with a wait at odd ones.
     */
    private val waiting = samples(*Array(10) { "java.lang.Object.wait(Native Method)\nat com.app.Work.run" })
    private val binderThenWait = samples(*Array(5) { if (it % 2 == 0) "android.os.BinderProxy.transactNative(Native Method)" else "java.lang.Object.wait(Native Method)" })

    private fun check(threadName: String, type: Int, duration: Long, stack: List<StackTraceData>) =
        MainThreadBlockedChecker.check(threadName, type, 0, 0, duration, 0, stack)

    /** Waits, within a bound, until the main looper's thread waits (in a join, or for its next message). */
    private fun awaitMainLooperThreadWaiting() {
        val looperThread = Looper.getMainLooper().thread
        // Polls for about 5 s in 1 ms steps and returns quietly if the state never comes.
        repeat(5_000) {
            if (looperThread.state == Thread.State.WAITING || looperThread.state == Thread.State.TIMED_WAITING) return
            Thread.sleep(1)
        }
    }

    @Before
    fun setUp() = loadConfig(null)

    @Test
    fun fullBlockModeTwoExitsAtOnce() {
        loadConfig("""{"mainThreadFullBlockedTime":4000,"isFinishMainThreadFullBlocked":2}""")
        // 4001 ms is over the 4000 ms threshold; mode 2 kills without a checkMainThreadFullBlocked
        // report.
        check("main", 1, 4_001, waiting)
        assertTrue(killed())
        assertTrue(reports("checkMainThreadFullBlocked").isEmpty())
    }

    @Test
    fun fullBlockNeedsOneUnmovedStackLongerThanTheThreshold() {
        loadConfig("""{"mainThreadFullBlockedTime":4000,"isFinishMainThreadFullBlocked":1}""")
        // Each of these calls misses one condition: 4000 ms is not over the threshold, the last
        // sample has moved, and nine samples are too few.
        check("main", 1, 4_000, waiting)
        check("main", 1, 5_000, waiting.dropLast(1) + samples("java.lang.Thread.sleep"))
        check("main", 1, 5_000, waiting.take(9))
        assertTrue(reports("checkMainThreadFullBlocked").isEmpty())
        // Ten unmoved samples over 5000 ms report and, with mode 1, kill.
        check("main", 1, 5_000, waiting)
        assertTrue(reports("checkMainThreadFullBlocked").single().contains("fullBlockedTime:4000,switch:1,isFinish:true"))
        assertTrue(killed())
    }

    @Test
    fun jobHandlerTimeoutBeforeConfigReportsAndExits() {
        // Before any config is loaded, even a 100 ms JobHandler message reports and kills.
        check(jobHandler, 2, 100, waiting)
        assertTrue(reports("jobHandlerMessageTimeout").single().contains("isConfigLoaded:false,isFinish:true"))
        assertTrue(killed())
    }

    @Test
    fun jobHandlerTimeoutModeTwoExitsPastTheDelay() {
        loadConfig("""{"processJobServiceMsg":2,"jobHandlerMsgDelayTime":8000}""")
        // Only the JobHandler thread name counts; on main nothing happens.
        check("main", 2, 9_000, waiting)
        // Below the 8000 ms delay it reports without killing; at 8000 ms it kills.
        check(jobHandler, 2, 7_999, waiting)
        assertTrue(reports("jobHandlerMessageTimeout").single().startsWith("report name:jobHandlerMessageTimeout, key:$jobHandler"))
        assertFalse(killed())
        check(jobHandler, 2, 8_000, waiting)
        assertTrue(reports("jobHandlerMessageTimeout").last().contains("detail:isFinish:true"))
        assertTrue(killed())

        // A delay of 0 turns this check off, so the count stays at two.
        loadConfig("""{"processJobServiceMsg":2,"jobHandlerMsgDelayTime":0}""")
        check(jobHandler, 2, 9_000, waiting)
        assertEquals(2, reports("jobHandlerMessageTimeout").size)
    }

    @Test
    fun realBlockOnlyForTypeOne() {
        loadConfig("""{"mainThreadRealBlockedTime":4000,"isFinishMainThreadRealBlocked":1}""")
        // Type 2, only four samples, or a frame sample in fifth place each prevent the report;
        // five alternating samples of type 1 produce it.
        check("main", 2, 5_000, binderThenWait)
        check("main", 1, 5_000, binderThenWait.take(4))
        check("main", 1, 5_000, binderThenWait.take(4) + samples("android.view.Choreographer.doFrame"))
        assertTrue(reports("checkMainThreadBlockedByStackAndMessage").isEmpty())
        check("main", 1, 5_000, binderThenWait)
        assertTrue(reports("checkMainThreadBlockedByStackAndMessage").single().contains("blockedTime:4000,switch:true,isFinish:true"))
        assertTrue(killed())
    }

    @Test
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    fun realBlockNeverWhenTheMainThreadIsIdle() {
        loadConfig("""{"mainThreadRealBlockedTime":4000}""")
        // In this looper mode the main looper has its own thread, which idles and waits, so the
        // checker finds it idle.
        shadowOf(Looper.getMainLooper()).idle()
        awaitMainLooperThreadWaiting()
        check("main", 1, 5_000, binderThenWait)
        assertTrue(reports("checkMainThreadBlockedByStackAndMessage").isEmpty())
    }

    @Test
    fun longBlockWhenTheMainThreadWaitsAndItsNextMessageIsLate() {
        loadConfig("""{"mainThreadLongBlockedTime":11000,"isFinishMainThreadLongBlocked":1}""")
        // The posted message is left 5000 ms overdue, and the report later shows bmt:-5000.
        Handler(Looper.getMainLooper()).post {}
        ShadowSystemClock.advanceBy(Duration.ofMillis(5_000))
        // Checked from the main thread itself, which is running, nothing is reported.
        check("main", 1, 12_000, waiting)
        assertTrue(reports("mainThreadLongBlocked").isEmpty())

        // From another thread, while the main thread waits in join, the long block is reported and
        // the process is killed.
        thread {
            awaitMainLooperThreadWaiting()
            check("main", 1, 12_000, waiting)
        }.join()
        val report = reports("mainThreadLongBlocked").single()
        assertTrue(report.contains("type:3"))
        assertTrue(report.contains("isBlocked:true,switch:true,isFinish:true,isAppForeground:false,bmt:-5000,astacks:"))
        assertTrue(killed())
    }

    @Test
    fun viewRootBarrierInfoAndUnscheduleTraversals() {
        // Before any activity exists, the info is empty.
        assertEquals("", MainThreadBlockedChecker.getViewRootImplBarrierInfo())
        SnNetworHelper.getInstance()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.window.decorView.requestLayout()
        assertTrue(MainThreadBlockedChecker.getViewRootImplBarrierInfo()!!.startsWith("mTraversalScheduled:true,mTraversalBarrier:"))

        MainThreadBlockedChecker.setLastPostTime(0)
        // Two calls produce a single logged run on the main thread once the looper is idled.
        MainThreadBlockedChecker.unscheduleTraversals()
        MainThreadBlockedChecker.unscheduleTraversals()
        assertTrue(MainThreadBlockedChecker.getViewRootImplBarrierInfo()!!.startsWith("mTraversalScheduled:false"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowLog.getLogsForTag("Matrix.MainThreadBlockedChecker").count { it.msg == "run in main thread" })
    }
}
