/*
 * Checks FirebasePushHooker's watchdog over a push broadcast. start times the receiver from
 * onReceive, and startAsync and endAsync bracket its asynchronous work. On a timeout the hooker
 * reports, then finishes the broadcast or kills the process, depending on the mode and on whether
 * the app is in the foreground.
 */
package com.cd.anr.hooker.checker

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.cd.anr.hooker.advance
import com.cd.anr.hooker.killed
import com.cd.anr.hooker.loadConfig
import com.cd.anr.hooker.reports
import com.tormelin.shennong.SnNetworHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebasePushHookerTest {
    private val timeout = "firebasePushTimeout"

    /** A push receiver that handles its broadcast asynchronously, as the hooked one does. */
    class PushReceiver : BroadcastReceiver() {
        var intent: Intent? = null
        var pending: PendingResult? = null

        override fun onReceive(context: Context, intent: Intent) {
            this.intent = intent
            // start runs before goAsync, while the broadcast is still inside onReceive.
            FirebasePushHooker.start(this, context, intent)
            pending = goAsync()
        }
    }

    @Before
    fun setUp() = loadConfig(null)

    private fun push(): PushReceiver {
        val app = RuntimeEnvironment.getApplication()
        val receiver = PushReceiver()
        app.registerReceiver(receiver, IntentFilter("push"), Context.RECEIVER_NOT_EXPORTED)
        app.sendBroadcast(Intent("push"))
        // Idling delivers the broadcast; the receiver is unregistered afterwards, but its pending
        // result stays open.
        shadowOf(Looper.getMainLooper()).idle()
        app.unregisterReceiver(receiver)
        return receiver
    }

    @Test
    fun overrunExitsInBackgroundAfter50s() {
        push()
        // The default limit is 50 s, here with no activity on screen.
        advance(49_999)
        assertTrue(reports(timeout).isEmpty())
        advance(1)
        assertTrue(reports(timeout).single().contains("processDelay1:0,isFinish:false"))
        assertTrue(killed())
    }

    @Test
    fun modeOneFinishesThePendingBroadcast() {
        loadConfig("""{"firebasePushDelayTime":6000,"processFirebasePush":1}""")
        val receiver = push()
        assertNotNull(receiver.pending)
        // Mode 1 completes the broadcast's pending result at the 6000 ms timeout and does not
        // kill.
        assertFalse(shadowOf(receiver.pending).future.isDone)
        advance(6_000)
        assertTrue(shadowOf(receiver.pending).future.isDone)
        assertFalse(killed())
    }

    @Test
    fun modeTwoExitsOnlyInTheBackground() {
        loadConfig("""{"firebasePushDelayTime":6000,"processFirebasePush":2}""")
        SnNetworHelper.getInstance()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        push()
        advance(6_000)
        assertTrue(reports(timeout).single().contains("isFinish:false"))
        assertFalse(killed())

        // Pausing and stopping the only activity sends the app to the background, where mode 2
        // exits.
        activity.pause().stop()
        push()
        advance(6_000)
        assertTrue(reports(timeout).last().contains("isFinish:true"))
        assertTrue(killed())
    }

    @Test
    fun asyncWorkIsTimedFromStartWithBrTimeUntilStartAsync() {
        loadConfig("""{"firebasePushDelayTime":6000,"firebasePushReportTime":1000}""")
        val slow = push()
        advance(500)
        // Calling startAsync 500 ms after the push becomes brTime:500.
        FirebasePushHooker.startAsync(slow.intent)
        advance(1_500)
        FirebasePushHooker.endAsync(slow.intent)
        // costTime 2000 is counted from the push, 500 plus 1500; ending after the 1000 ms report
        // time reports at once.
        assertTrue(reports(timeout).single().contains("end -> delayTime:6000,costTime:2000,reportTime:1000"))
        assertTrue(reports(timeout).single().contains(",brTime:500,"))
        advance(6_000)
        // endAsync removed the 6000 ms timeout, so nothing more fires.
        assertEquals(1, reports(timeout).size)

        val stuck = push()
        FirebasePushHooker.startAsync(stuck.intent)
        advance(6_000)
        // Without endAsync the timeout fires, reporting processDelay:0 and a stack trace after
        // fstacks.
        assertTrue(reports(timeout).last().contains("processDelay:0"))
        assertTrue(reports(timeout).last().contains("fstacks : at "))
    }

    @Test
    fun valueByReflectFallsBackToTheDefault() {
        // A null object, or one without the named field, returns the given default.
        assertEquals("default", FirebasePushHooker.getValueByReflect(null, "mPendingResult", "default"))
        push()
        assertEquals("default", FirebasePushHooker.getValueByReflect(Any(), "mPendingResult", "default"))
    }
}
