/*
 * Runs HalfBrowseTaskFragment against a local AppServer. A tip dialog is confirmed, and the user
 * leaves for the browser and comes back. The tests then check the browse result events, the
 * server's answer, the unlocked chapters in preferences, the toasts and the listener's close
 * calls. The activity is opened on book b1, chapter 1005.
 */
package com.tormelin.bookread.text.browse

import analytics.BrowseRecorder
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.tormelin.R
import com.tormelin.analytics.AnalyticsRecorder
import com.tormelin.bookread.text.readfile.ChapterLoader
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.netprotocol.netreader.NetWriter
import com.tormelin.server.AppServer
import com.tormelin.welfare.dialog.TipInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import reward.RewardHelper
import java.time.Duration

// Instrumented so that the fragment's System.currentTimeMillis() follows the looper's clock.
@Config(instrumentedPackages = ["com.tormelin.bookread.text.browse"])
@RunWith(RobolectricTestRunner::class)
class HalfBrowseTaskFragmentTest {

    private lateinit var server: AppServer
    private lateinit var controller: ActivityController<FragmentActivity>
    private val activity get() = controller.get()
    private val responses = mutableListOf<ProtocolData.Response_1037?>()
    private var closed = 0
    private val listener = object : HalfBrowseTaskFragment.TaskListener {
        override fun onTaskResponse(response: ProtocolData.Response_1037?) {
            responses += response
        }

        override fun onTaskClosed(activity: FragmentActivity?) {
            closed++
        }
    }

    @Before
    fun setUp() {
        // Port 0 lets the server pick a free port, and NetWriter is then pointed at that port.
        server = AppServer.start(0)
        NetWriter.serverAddress = "http://127.0.0.1:${server.port}"
        // Recorded events persist across tests, so they are cleared first.
        AnalyticsRecorder.events.clear()
        val intent = Intent(RuntimeEnvironment.getApplication(), FragmentActivity::class.java)
            .putExtra(ChapterLoader.EXTRA_BOOK_ID, "b1").putExtra(ChapterLoader.EXTRA_CHAPTER_ID, "1005")
        controller = Robolectric.buildActivity(FragmentActivity::class.java, intent).setup()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Browsing must last at least 10,000 ms, with one time left.
     */
    private fun tip(extraParam: String = "browse_partner_site", type: String = "tobrowser", repeatable: Boolean = false) =
        TipInfo("Read the page", "ndaction:$type(https://example.com/news)", extraParam, "partner", 10_000, repeatable, 1)

    private fun launchAndConfirm(tipInfo: TipInfo) {
        HalfBrowseTaskFragment.launch(activity, tipInfo, listener)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.browse_confirm)!!.performClick()
        // Idling runs the main-thread work that the confirm click posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Leaves the app for the browser and comes back after the given time. */
    private fun browseFor(seconds: Long) {
        // Pausing plays leaving for the browser; the fragment's clock follows the looper, so
        // idleFor sets how long the browse lasts.
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        controller.resume()
    }

    /** Runs the main looper until the server's answer has been handled. */
    private fun awaitAnswer(done: () -> Boolean) {
        // Up to 400 rounds of 25 ms, about 10 s in all; each round's idle runs the server's answer
        // once it has been posted to the main thread.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("no answer from the server")
    }

    private fun browseTask() = activity.supportFragmentManager.findFragmentByTag(HalfBrowseTaskFragment.BROWSE_KEY)

    /**
     * Only browse events count, each read as its success flag.
     */
    private fun browseResults() = AnalyticsRecorder.events.filter { it.name == BrowseRecorder.EVENT }
        .map { it.properties.getBoolean("success") }

    private fun unlocked() = activity.getSharedPreferences(RewardHelper.PREFERENCES, Context.MODE_PRIVATE).all

    @Test
    fun browsingLongEnoughUnlocksTheChaptersTheServerGrants() {
        launchAndConfirm(tip())
        val first = browseTask()
        // Launching again replaces the first fragment with a new one, so only one task runs.
        launchAndConfirm(tip())
        assertEquals("Read the page", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.browse_tip)!!.text)
        assertEquals(listOf(browseTask()), activity.supportFragmentManager.fragments)
        assertNotSame(first, browseTask())
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser intent carries the action's parameter url.
        assertEquals("https://example.com/news", browser.dataString)

        browseFor(0) // too brief to judge
        assertEquals(listOf<Boolean>(), browseResults())
        // 15 s is over the 10 s minimum, so the browse counts as a success.
        browseFor(15)
        assertEquals(listOf(true), browseResults())
        awaitAnswer { responses.isNotEmpty() }
        // The server grants the three chapters after 1005, and each is stored with a cost of 0.
        assertEquals("1006,1007,1008", responses[0]!!.rewardChapterIds)
        assertEquals(mapOf("b1/1006" to 0, "b1/1007" to 0, "b1/1008" to 0), unlocked())
        assertEquals("3 chapters unlocked", ShadowToast.getTextOfLatestToast())
        assertNull(browseTask())
        // A success removes the task without calling onTaskClosed.
        assertEquals(0, closed)
    }

    @Test
    fun aShortBrowseFailsClosesTheTaskAndOffersARepeatableTipAgain() {
        val tipInfo = tip(repeatable = true)
        launchAndConfirm(tipInfo)
        val firstDialog = ShadowDialog.getLatestDialog()
        // 3 s is under the minimum, which gives a failed browse, one close call and, since the tip
        // is repeatable, a new dialog.
        browseFor(3)
        assertEquals(listOf(false), browseResults())
        assertEquals(1, closed)
        assertNull(browseTask())
        assertNotSame(firstDialog, ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(tipInfo.firstShow)
        assertTrue(responses.isEmpty())
    }

    @Test
    fun theServerRefusesAnUnknownTaskWithItsMessage() {
        // The server does not know this extraParam and answers with a message, which is shown as a
        // toast.
        launchAndConfirm(tip(extraParam = "no_such_task"))
        browseFor(15)
        awaitAnswer { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("This task is not available", ShadowToast.getTextOfLatestToast())
        assertTrue(responses.isEmpty())
        assertTrue(unlocked().isEmpty())
        assertEquals(0, closed)
    }

    @Test
    fun aNetworkErrorClosesTheTask() {
        launchAndConfirm(tip())
        // With the server stopped, the request fails and the task is closed.
        server.stop()
        browseFor(15)
        awaitAnswer { closed > 0 }
        assertTrue(responses.isEmpty())
        assertTrue(unlocked().isEmpty())
    }

    @Test
    fun aFailedActionClosesTheTaskAndABrowserOneRecordsAFailedBrowse() {
        // Starting an activity that nothing handles now fails, so the browser cannot open.
        shadowOf(activity.application).checkActivities(true) // no browser to open the page
        launchAndConfirm(tip())
        assertEquals(listOf(false), browseResults())
        assertEquals(1, closed)
        // A readbook action also fails and closes the task, but it records no browse result.
        launchAndConfirm(tip(type = "readbook"))
        assertEquals(listOf(false), browseResults())
        assertEquals(2, closed)
    }

    @Test
    fun aNullTipOrADeadActivityDoesNothing() {
        HalfBrowseTaskFragment.launch(activity, null, listener)
        assertNull(ShadowDialog.getLatestDialog())
        HalfBrowseTaskFragment.launch(activity, tip(), listener)
        val dialog = ShadowDialog.getLatestDialog()
        // Confirming after the activity is destroyed starts nothing and closes nothing.
        controller.pause().stop().destroy()
        dialog.findViewById<View>(R.id.browse_confirm)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(browseTask())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(0, closed)
    }
}
