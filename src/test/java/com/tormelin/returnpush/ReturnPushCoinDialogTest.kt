/*
 * Drives ReturnPushCoinDialog in a Robolectric AppCompatActivity and checks what it shows, reports
 * and charges. Each test builds a TagChargeInfoDto holding a ChargeItem_3707 and a list of pay
 * ways, shows it through createAndShow, and finds the dialog again by its fragment tag. It then
 * reads views, the shared AnalyticsRecorder events, Billing requests and the recorded listener
 * calls. The countdown tests point NetWriter at a local AppServer, let the item's left time run
 * out and wait in real time for the reload to land. Shared recorders are cleared before each test,
 * and the server address and Billing's paid flag are restored after it.
 */
package com.tormelin.returnpush

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.R
import com.tormelin.analytics.AnalyticsRecorder
import com.tormelin.bookread.text.ExitReadingPopupWindow
import com.tormelin.bookread.text.readfile.BookChapterInfo
import com.tormelin.bookread.text.readfile.ThirdPayReturnCoinAdapter
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.netprotocol.netreader.NetWriter
import com.tormelin.pay.ThirdPayInfoV726Adapter
import com.tormelin.pay.billing.Billing
import com.tormelin.server.AppServer
import com.tormelin.zone.adapter.AbsRecycleViewAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReturnPushCoinDialogTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own resumed activity.
     */
    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    private val calls = ArrayList<String>()
    private val listener = object : ExitReadingPopupWindow.Listener {
        override fun onConfirm() { calls += "confirm" }
        override fun onExit() { calls += "exit" }
        override fun onCancel() { calls += "cancel" }
    }
    /**
     * Captured before any test changes it, so tearDown can put the original address back.
     */
    private val serverAddress = NetWriter.serverAddress
    private var server: AppServer? = null

    @Before
    fun clear() {
        AnalyticsRecorder.events.clear()
        Billing.getRequests().clear()
        Billing.setAnswerPaid(false)
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        server?.stop()
        NetWriter.serverAddress = serverAddress
        Billing.setAnswerPaid(false)
    }

    /**
     * The channel name is the code followed by " channel", and that is the value a click reports
     * as zffs.
     */
    private fun way(code: String) = ProtocolData.ThirdPayInfo().apply { this.code = code; payment_Channel = "$code channel" }

    /**
     * The defaults give two ways and the old list style. The item's original price of 3.99 becomes
     * the button's second line "US$3.99", and actLeftTime 3600 shows as "01:00:00". Each sensors
     * blob on the item turns up in one event: expose_key in the close click, click_key in the pay
     * click, recharge_key in the recharge exposure.
     */
    private fun dto(ways: List<String> = listOf("google", "paypal"), newStyle: Boolean = false) =
        ProtocolData.TagChargeInfoDto().apply {
            title = "Welcome back"
            paySource = "return_push"
            thirdNewStyle = newStyle
            thirdSensorsData = """{"pay_style":"v726"}"""
            payInfoList = ArrayList(ways.map { way(it) })
            chargeItem = ProtocolData.ChargeItem_3707().apply {
                title = "US$1.99"
                itemId = "coin_200"
                code = "google"
                tipStr = "+50 bonus"
                styleType = ProtocolData.ChargeItem_3707.STYLE_TYPE_GIFT
                straightDown = ProtocolData.StraightDown().apply { downOriginalPriceFloat = 3.99f; downTipFloat = 2f }
                activeData = ProtocolData.ActiveData().apply { costKey = "return_coin_7d"; actLeftTime = 3600 }
                sensorsData = """{"expose_key":"e"}"""
                eleSensorsData = """{"click_key":"c"}"""
                rechargeSensorsData = """{"recharge_key":"r"}"""
            }
        }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(dto: ProtocolData.TagChargeInfoDto): ReturnPushCoinDialog {
        ReturnPushCoinDialog.createAndShow(controller.get(), dto, listener, BookChapterInfo("b1", "c9"))
        idle()
        // The dialog is fetched by its fragment tag, so a second show returns the new instance.
        return controller.get().supportFragmentManager.findFragmentByTag("return_coin_tag") as ReturnPushCoinDialog
    }

    /**
     * Every step is forced, so a missing holder, content view or id fails the test at once.
     */
    private fun <T : View> ReturnPushCoinDialog.view(id: Int): T = viewHolder!!.contentView!!.findViewById<T>(id)!!

    private fun ReturnPushCoinDialog.payWays() = view<RecyclerView>(R.id.pay_way_list)

    private fun ReturnPushCoinDialog.selectedCode() =
        (payWays().adapter as AbsRecycleViewAdapter<*, *>).selectItems
            .map { (it as ProtocolData.ThirdPayInfo).code }

    private fun ReturnPushCoinDialog.tapWay(position: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // a frame lays the list out
        payWays().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun ReturnPushCoinDialog.isShowing() = dialog?.isShowing == true

    /**
     * Returns the property objects of the named events, in the order they were recorded.
     */
    private fun events(name: String) = AnalyticsRecorder.events.filter { it.name == name }.map { it.properties }

    @Test
    fun showsTitlePriceGiftTipPayWaysAndCoinBlockAndIgnoresBack() {
        val dialog = show(dto())

        assertTrue(dialog.isShowing())
        dialog.dialog!!.onBackPressed()
        idle()
        assertTrue(dialog.isShowing())
        assertEquals("Welcome back", dialog.view<TextView>(R.id.title_text).text.toString())
        assertEquals("US$1.99\nUS$3.99", dialog.view<TextView>(R.id.btn_pay).text.toString())
        assertEquals(View.VISIBLE, dialog.view<TextView>(R.id.tip_text).visibility)
        assertEquals("+50 bonus", dialog.view<TextView>(R.id.tip_text).text.toString())
        assertEquals(View.VISIBLE, dialog.payWays().visibility)
        assertTrue(dialog.payWays().adapter is ThirdPayReturnCoinAdapter)
        assertEquals(2, dialog.payWays().adapter!!.itemCount)
        assertEquals(listOf("google"), dialog.selectedCode())
        // coin_title shows the item's title, the same price as the button's first line.
        assertEquals("US$1.99", dialog.view<TextView>(R.id.coin_title).text.toString())
        assertEquals("01:00:00", dialog.view<TextView>(R.id.coin_countdown).text.toString())
    }

    @Test
    fun oneOrNoPayWayHidesTheListAndAPlainItemShowsNoTip() {
        val one = dto(listOf("paypal")).apply {
            // styleType 0 without straightDown gives a plain item, with no tip and no second price
            // line.
            chargeItem.styleType = 0
            chargeItem.straightDown = null
        }
        val dialog = show(one)
        assertEquals(View.GONE, dialog.payWays().visibility)
        // A lone way is hidden yet still selected.
        assertEquals(listOf("paypal"), dialog.selectedCode())
        assertEquals(View.GONE, dialog.view<TextView>(R.id.tip_text).visibility)
        assertEquals("US$1.99", dialog.view<TextView>(R.id.btn_pay).text.toString())
        // Closing the first dialog before the next show keeps the two cases apart.
        dialog.view<View>(R.id.btn_close).performClick()
        idle()

        val none = show(dto(emptyList()))
        assertEquals(View.GONE, none.payWays().visibility)
        assertEquals(emptyList<String>(), none.selectedCode())
        // Without a pay way the item is paid with its own code.
        none.view<View>(R.id.btn_pay).performClick()
        assertEquals("google", Billing.getRequests().single().payCode)
    }

    @Test
    fun exposureReportsAndStartsCountdownAndNewStyleReportsPayStyle() {
        val dialog = show(dto())
        assertEquals(1, events("operation_expose").size)
        val recharge = events("recharge_expose").single()
        // The recharge exposure merges act_left_time, the rechargeSensorsData keys and the book
        // id.
        assertEquals(3600, recharge.getInt("act_left_time"))
        assertEquals("r", recharge.getString("recharge_key"))
        assertEquals("b1", recharge.getString("book_id"))
        // The old style reports no element exposure.
        assertTrue(events("element_expose").isEmpty())
        // Five seconds off 3600 leaves 3595 seconds, which is 59 minutes 55 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("00:59:55", dialog.view<TextView>(R.id.coin_countdown).text.toString())
        dialog.view<View>(R.id.btn_close).performClick()
        idle()

        AnalyticsRecorder.events.clear()
        val newStyle = show(dto(newStyle = true))
        // thirdNewStyle switches the list to ThirdPayInfoV726Adapter and adds a pay-style exposure
        // built from thirdSensorsData, with no channel in it.
        assertTrue(newStyle.payWays().adapter is ThirdPayInfoV726Adapter)
        val style = events("element_expose").single()
        assertEquals("third_pay_style", style.getString("element_id"))
        assertEquals("v726", style.getString("pay_style"))
        assertFalse(style.has("zffs"))
    }

    @Test
    fun tappingAnotherWaySelectsAndRepricesIt_TappingTheSelectedOneOnlyReports() {
        val dialog = show(dto(newStyle = true))
        dialog.tapWay(1)
        assertEquals(listOf("paypal"), dialog.selectedCode())
        // zffs carries the tapped way's channel name as built by way().
        assertEquals("paypal channel", events("element_click").single().getString("zffs"))

        dialog.tapWay(1)
        assertEquals(listOf("paypal"), dialog.selectedCode())
        // Tapping the selected way again keeps it selected and still reports a click.
        assertEquals(2, events("element_click").size)

        // The item was priced for the tapped way, so it is paid through that way.
        dialog.view<View>(R.id.btn_pay).performClick()
        assertEquals("paypal", Billing.getRequests().single().payCode)
    }

    @Test
    fun payGoesToBillingWhichAnswersUnpaidUnlessSetToPay() {
        val dialog = show(dto())
        dialog.view<View>(R.id.btn_pay).performClick()
        idle()

        val click = events("operation_click").single()
        assertEquals("c", click.getString("click_key"))
        val request = Billing.getRequests().single()
        assertEquals("coin_200", request.itemId)
        assertEquals("google", request.payCode)
        assertEquals("return_push", request.paySource)
        // payScene is fixed by the dialog; itemId and payCode come from the item and the first
        // way, selected by default, and paySource comes from the dto.
        assertEquals("returnRecommend", request.payScene)
        // Unpaid: the dialog stays, and nothing goes to the reading report or the listener.
        assertTrue(dialog.isShowing())
        assertTrue(calls.isEmpty())
        assertTrue(events("reading_report").isEmpty())

        Billing.setAnswerPaid(true)
        dialog.view<View>(R.id.btn_pay).performClick()
        idle()
        // Paid: one reading_report for the chapter, then a dismiss with confirm before exit.
        assertEquals(48, events("reading_report").single().getInt("type"))
        assertEquals("c9", events("reading_report").single().getString("chapter_id"))
        assertFalse(dialog.isShowing())
        assertEquals(listOf("confirm", "exit"), calls)
    }

    @Test
    fun paySuccessAfterTheActivitySavedItsStateStillDismissesConfirmsAndExits() {
        val dialog = show(dto())
        // After state is saved the activity refuses normal fragment commits, yet the dismiss must
        // still happen.
        controller.saveInstanceState(Bundle())
        Billing.setAnswerPaid(true)
        dialog.view<View>(R.id.btn_pay).performClick()
        idle()
        assertFalse(dialog.isShowing())
        assertEquals(listOf("confirm", "exit"), calls)
    }

    @Test
    fun secondOfferReplacesTheFirstAndCloseReportsDismissesAndCancels() {
        val first = show(dto())
        val dialog = show(dto().apply { title = "Second offer" })
        // A second show dismisses the first dialog and shows the new title.
        assertFalse(first.isShowing())
        assertTrue(dialog.isShowing())
        assertEquals("Second offer", dialog.view<TextView>(R.id.title_text).text.toString())
        AnalyticsRecorder.events.clear()
        dialog.view<View>(R.id.btn_close).performClick()
        idle()
        val click = events("element_click").single()
        // Close reports a click on the coin element carrying the item's sensorsData keys,
        // dismisses, and calls only cancel.
        assertEquals("return_push_coin", click.getString("element_id"))
        assertEquals("e", click.getString("expose_key"))
        assertFalse(dialog.isShowing())
        assertEquals(listOf("cancel"), calls)
    }

    private fun endCountdown(costKey: String, ways: List<String>): ReturnPushCoinDialog {
        // A left time of 1 second runs out during the idle below, which sends the reload request.
        val dialog = show(dto(ways).apply { chargeItem.activeData.costKey = costKey; chargeItem.activeData.actLeftTime = 1 })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return dialog
    }

    /** Runs the main looper while an answer may come from the server, until condition or millis. */
    private fun waitFor(millis: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        // The condition is checked before each sleep, so a condition that already holds returns at
        // once; otherwise the loop stops after millis of real time.
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
    }

    @Test
    fun countdownEndReloadsTheOfferKeepingTheSelectedWayByCode() {
        server = AppServer.start(0)
        NetWriter.serverAddress = "http://127.0.0.1:${server!!.port}"
        val dialog = endCountdown("return_coin_7d", listOf("paypal", "alipay"))

        // Waiting on coin_title shows when the reloaded item has been bound.
        waitFor(5000) { dialog.view<TextView>(R.id.coin_title).text.toString() == "US$4.99" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // a frame lays the list out
        assertEquals("US$4.99\nUS$9.99", dialog.view<TextView>(R.id.btn_pay).text.toString())
        val shown = (0 until dialog.payWays().adapter!!.itemCount).map {
            (dialog.payWays().findViewHolderForAdapterPosition(it)!!.itemView.tag as ProtocolData.ThirdPayInfo).code
        }
        // The new list starts with a way the old list lacked, and the old second way is gone.
        assertEquals(listOf("google", "paypal"), shown)
        // The way that was first, and so selected, before the reload stays selected because the
        // new list has a way with the same code.
        assertEquals(listOf("paypal"), dialog.selectedCode())
        // The new item restarts the countdown.
        assertEquals(View.VISIBLE, dialog.view<View>(R.id.coin_countdown).visibility)
    }

    @Test
    fun nullOrEmptyAnswerLeavesTheDialogAsItWas() {
        server = AppServer.start(0)
        val port = server!!.port
        // An unknown costKey gets an answer without pay ways or item.
        NetWriter.serverAddress = "http://127.0.0.1:$port"
        // The first code in the list starts selected.
        var dialog = endCountdown("unknown_key", listOf("alipay", "paypal"))
        assertUnchanged(dialog)
        dialog.view<View>(R.id.btn_close).performClick()
        idle()

        // No server: the request fails and the answer is null.
        server!!.stop()
        server = null
        dialog = endCountdown("return_coin_7d", listOf("alipay", "paypal"))
        assertUnchanged(dialog)
    }

    private fun assertUnchanged(dialog: ReturnPushCoinDialog) {
        // The condition never holds, so this always runs the looper for a full second, leaving
        // time for any late answer to arrive.
        waitFor(1000) { false }
        assertEquals(listOf("alipay"), dialog.selectedCode())
        assertEquals("US$1.99\nUS$3.99", dialog.view<TextView>(R.id.btn_pay).text.toString())
        assertEquals("US$1.99", dialog.view<TextView>(R.id.coin_title).text.toString())
        // The ended countdown is hidden, and the missing reload does not bring it back.
        assertEquals(View.GONE, dialog.view<View>(R.id.coin_countdown).visibility)
        // A tap re-prices the ended item: the countdown stays hidden.
        dialog.tapWay(1)
        assertEquals(View.GONE, dialog.view<View>(R.id.coin_countdown).visibility)
    }
}
