/*
 * Checks JobInfoSchedulerServiceHooker's watchdogs: start and end around a job's params,
 * jobMsgBegin and jobMsgEnd around a job message, and the saved reports it sends later. Each test
 * moves the clock with advance and reads the outcome from the logged reports, the kill flag and
 * TaskManager's task keys. setUp loads no config and clears the params the service recorded.
 */
package com.cd.anr.hooker

import android.app.Activity
import com.cd.anr.hooker.JobInfoSchedulerServiceHooker.end
import com.cd.anr.hooker.JobInfoSchedulerServiceHooker.start
import com.cd.anr.hooker.checker.TaskManager
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.tormelin.shennong.SnNetworHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class JobInfoSchedulerServiceHookerTest {
    private val service = JobInfoSchedulerService()
    private val timeout = "jobInfoSchedulerServiceTimeout"

    /** Stands for android.app.job.JobServiceEngine$JobHandler: the main thread is in its handleMessage. */
    class JobHandler {
        fun handleMessage(millis: Long) = advance(millis)
    }

    @Before
    fun setUp() {
        loadConfig(null)
        JobInfoSchedulerService.lastParams = null
    }

    /**
     * An activity on screen puts the app in the foreground; SnNetworHelper's instance is created
     * before the activity.
     */
    private fun onScreen() {
        SnNetworHelper.getInstance()
        Robolectric.buildActivity(Activity::class.java).setup()
    }

    @Test
    fun jobEndedInTimeFiresNothingAndOverrunExitsInBackgroundAfter59s() {
        // Tasks are keyed by the params' hash code, as the TaskManager lookups below show, so end
        // must get the same params object that start got.
        val params = Any()
        start(service, params)
        // 58 s is under the default 59 s limit, so ending at that point leaves nothing to fire in
        // the next 10 s.
        advance(58_000)
        end(service, params)
        advance(10_000)
        assertTrue(reports(timeout).isEmpty())
        assertFalse(killed())

        start(service, Any())
        advance(58_999)
        assertTrue(reports(timeout).isEmpty())
        // At the 59,000th millisecond, with no activity on screen, the timeout fires: one report
        // and a kill.
        advance(1)
        assertTrue(reports(timeout).single().contains("isStopJobService:0,isFinish:false"))
        assertTrue(killed())
    }

    @Test
    fun modeOneRestartsTheServiceLambda() {
        // With a 6000 ms delay and mode 1, the hooker calls the service's private start lambda
        // with the same params and does not kill.
        loadConfig("""{"jobInfoSchedulerServiceDelayTime":6000,"processJobInfoSchedulerService":1}""")
        val params = Any()
        start(service, params)
        advance(6_000)
        assertSame(params, JobInfoSchedulerService.lastParams)
        assertFalse(killed())
    }

    @Test
    fun modesInTheForeground() {
        onScreen()
        for ((mode, exits) in listOf(2 to false, 3 to true, 0 to false)) {
            // Kills from the previous mode are cleared, so each assertion sees one mode alone;
            // each start fires once, which gives three reports.
            ShadowProcess.clearKilledProcesses()
            loadConfig("""{"jobInfoSchedulerServiceDelayTime":6000,"processJobInfoSchedulerService":$mode}""")
            start(service, Any())
            advance(6_000)
            assertEquals("mode $mode", exits, killed())
        }
        assertEquals(3, reports(timeout).size)
    }

    @Test
    fun modeTwoExitsInTheBackground() {
        loadConfig("""{"jobInfoSchedulerServiceDelayTime":6000,"processJobInfoSchedulerService":2}""")
        start(service, Any())
        advance(6_000)
        // In the background mode 2 finishes and exits, while the foreground loop above shows it
        // does not exit there.
        assertTrue(reports(timeout).single().contains("isFinish:true"))
        assertTrue(killed())
    }

    @Test
    fun slowEndReportsAndShortDelayOrNullArgumentsPostNothing() {
        loadConfig("""{"jobInfoSchedulerServiceDelayTime":6000,"jobServiceReportTime":1000}""")
        val params = Any()
        start(service, params)
        advance(2_000)
        // Ending 2000 ms after start, past the 1000 ms report time, sends the end report at once.
        end(service, params)
        assertTrue(reports(timeout).single().contains("end  --> stopJobInfoSchedulerService:0"))

        // A delay of 4999 ms posts no task, and start ignores a null service or null params.
        loadConfig("""{"jobInfoSchedulerServiceDelayTime":4999}""")
        start(service, params)
        start(null, params)
        start(service, null)
        assertNull(TaskManager.get("" + params.hashCode()))
        advance(60_000)
        // There is still one report after 60 s: end removed the first start's 6000 ms task, and
        // the later starts posted none.
        assertEquals(1, reports(timeout).size)
        assertFalse(killed())
    }

    @Test
    fun jobMessageOverrunReportsAndExits() {
        JobInfoSchedulerServiceHooker.jobMsgBegin("msg1")
        // The message limit defaults to 5000 ms; ending at 4999 ms cancels it.
        advance(4_999)
        JobInfoSchedulerServiceHooker.jobMsgEnd("msg1")
        advance(10_000)
        assertTrue(reports("jobServiceMsgTimeout").isEmpty())

        JobInfoSchedulerServiceHooker.jobMsgBegin("msg2")
        advance(5_000)
        assertTrue(reports("jobServiceMsgTimeout").single().contains("delayTime:5000,costTime:5000,"))
        assertTrue(killed())
    }

    @Test
    fun configuredJobMessageThreshold() {
        onScreen()
        // A 3999 ms threshold posts no task at all, while 4000 ms does.
        loadConfig("""{"jobServiceMsgDelayTime":3999,"processJobServiceMsg":2}""")
        JobInfoSchedulerServiceHooker.jobMsgBegin("msg3")
        assertNull(TaskManager.get("msg3"))

        loadConfig("""{"jobServiceMsgDelayTime":4000,"processJobServiceMsg":2}""")
        JobInfoSchedulerServiceHooker.jobMsgBegin("msg4")
        advance(4_000)
        // Mode 2 finishes and exits here even though an activity is on screen.
        assertTrue(reports("jobServiceMsgTimeout").single().contains("processJobServiceMsg:2,isFinish:true"))
        assertTrue(killed())
    }

    @Test
    fun delayCheckFinishesOnlyWhenMainThreadIsInJobHandler() {
        val params = Any()
        start(service, params)
        // With the default config, start posts no delay-check task for these params.
        assertNull(TaskManager.get("JobDelayCheckAction_" + params.hashCode()))
        end(service, params)

        onScreen()
        // A delay of 0 posts no timeout task, so only the 4000 ms check fires below.
        loadConfig("""{"jobInfoSchedulerServiceDelayTime":0,"jobServiceDelayCheckTime":4000,"processJobServiceMsg":2}""")
        start(service, Any())
        advance(4_000)
        // The main thread was not in a JobHandler message, so the check only reports.
        assertTrue(reports("jobServiceCheckTimeout").single().contains("isFinish:false"))
        assertFalse(killed())

        start(service, Any())
        // Here the clock moves inside JobHandler.handleMessage, so the check sees that frame on
        // the main thread and exits.
        JobHandler().handleMessage(4_000)
        assertTrue(reports("jobServiceCheckTimeout").last().contains("isFinish:true"))
        assertTrue(killed())
    }

    @Test
    fun savedReportsAreReportedOnceAndCleared() {
        // After this one-argument call, only the three saves below are stored. Entries take the
        // form "name,detail,time,duration" and are joined by ";".
        JobInfoSchedulerServiceHooker.saveReportData("")
        JobInfoSchedulerServiceHooker.saveReportData("slowJob", "detail", 250)
        // A name that holds a comma sends no report under its first part, as reports("bad") shows.
        JobInfoSchedulerServiceHooker.saveReportData("bad,name", "x", 1)
        JobInfoSchedulerServiceHooker.saveReportData("other", "more", 300)
        val entries = JobInfoSchedulerServiceHooker.getReportData().split(";")
        assertEquals(3, entries.size)
        assertTrue(entries[0].matches(Regex("slowJob,detail,\\d+,250")))

        JobInfoSchedulerServiceHooker.runReportDatasTask()
        // The third field of the "other" entry is the saved time, which its report repeats as
        // timeStamp.
        val time = entries[2].split(",")[2]
        assertTrue(reports("other").single().contains("key:, type:3, takenTime:0, cpuTime:0, duration:300, timeStamp:$time, detail:more"))
        assertEquals(1, reports("slowJob").size)
        assertTrue(reports("bad").isEmpty())
        assertEquals("", JobInfoSchedulerServiceHooker.getReportData())

        JobInfoSchedulerServiceHooker.saveReportData("later", "d", 5)
        JobInfoSchedulerServiceHooker.reportDatas()
        advance(0)
        // Whichever runs first, the posted run or this direct one, clears the data, so later is
        // reported once and slowJob is not sent again.
        JobInfoSchedulerServiceHooker.runReportDatasTask()
        assertEquals(1, reports("later").size)
        assertEquals(1, reports("slowJob").size)
    }
}
