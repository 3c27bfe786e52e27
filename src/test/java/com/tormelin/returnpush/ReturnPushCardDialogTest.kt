/*
 * Drives ReturnPushCardDialog inside a real AppCompatActivity under Robolectric and checks what it
 * shows, reports and charges. Each test builds a TagChargeInfoDto from pay ways and a CardInfo,
 * shows it through createAndShow, runs the main looper and lays the content view out at 1080x1920
 * so the pay-way list has view holders to tap. Assertions read view text and visibility, the
 * events gathered in AnalyticsRecorder, the requests gathered by Billing and the listener calls
 * kept in calls. Those recorders and Billing's paid flag outlive a single test, so setUp clears
 * the recorders and tearDown resets the flag and stops any local AppServer the countdown tests
 * started.
 */
package com.tormelin.returnpush

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.R
import com.tormelin.analytics.AnalyticsRecorder
import com.tormelin.bookread.text.ExitReadingPopupWindow
import com.tormelin.bookread.text.readfile.BookChapterInfo
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.netprotocol.netreader.NetWriter
import com.tormelin.pay.ThirdPayInfoV726Adapter
import com.tormelin.pay.billing.Billing
import com.tormelin.server.AppServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReturnPushCardDialogTest {

    private lateinit var controller: ActivityController<AppCompatActivity>
    /**
     * Listener callbacks in the order they arrive, so tests can check that confirm comes before
     * exit.
     */
    private val calls = ArrayList<String>()
    /**
     * Set only while a test keeps its AppServer running; tearDown stops it when present.
     */
    private var server: AppServer? = null
    private lateinit var dialog: ReturnPushCardDialog

    private val listener = object : ExitReadingPopupWindow.Listener {
        override fun onConfirm() { calls.add("confirm") }
        override fun onExit() { calls.add("exit") }
        override fun onCancel() { calls.add("cancel") }
    }

    @Before
    fun setUp() {
        AnalyticsRecorder.events.clear()
        Billing.getRequests().clear()
        controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        // Billing keeps its answer across tests, so a paid answer set by one test must not reach
        // the next.
        Billing.setAnswerPaid(false)
        controller.pause().stop().destroy()
        server?.stop()
    }

    private fun way(code: String, channel: String) =
        ProtocolData.ThirdPayInfo().apply { this.code = code; payment_Channel = channel }

    /**
     * title is the price shown first on the pay button and originalTitle the struck second line;
     * leftTime becomes actLeftTime, which the exposure reports as act_left_time and the countdown
     * tests shorten to 2.
     */
    private fun card(title: String = "US$1.99", leftTime: Int = 600) = ProtocolData.CardInfo().apply {
        this.title = title; itemId = "card_week"; code = "google"; originalTitle = "US$3.99"
        originalTitleFloat = 3.99f; price = 1.99f; extPercent = "50% off"; cardValidityType = 1
        activeData = ProtocolData.ActiveData().apply { costKey = "return_card_7d"; actLeftTime = leftTime }
        sensorsData = "{\"pos\":\"card\"}"
    }

    private fun dto(ways: List<ProtocolData.ThirdPayInfo>, cardInfo: ProtocolData.CardInfo?) =
        ProtocolData.TagChargeInfoDto().apply {
            title = "Welcome back"; paySource = "return_push"; payInfoList = ArrayList(ways)
            this.cardInfo = cardInfo; thirdSensorsData = "{\"style\":\"v726\"}"
        }

    /**
     * Returns null when the dialog has no content view, which is what a missing card leads to.
     */
    private fun show(dto: ProtocolData.TagChargeInfoDto): View? {
        dialog = ReturnPushCardDialog.createAndShow(controller.get(), dto, listener, BookChapterInfo("b1", "c9"))
                as ReturnPushCardDialog
        // Idling lets the pending show and its first reports run before the view is read.
        idle()
        return dialog.viewHolder?.getContentView()?.also { layOut(it) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Without an explicit layout the RecyclerView creates no view holders, and tapWay would find
     * none.
     */
    private fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    private fun tapWay(content: View, position: Int) {
        content.find<RecyclerView>(R.id.pay_way_list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Laying out again after the click lets the list rebind, so the next lookup sees the new
        // selection.
        layOut(content)
    }

    private fun adapter(content: View) = content.find<RecyclerView>(R.id.pay_way_list).adapter as ThirdPayInfoV726Adapter

    /**
     * Joins each event's name and element_id, giving strings such as
     * "element_expose:third_pay_style", or a trailing colon when element_id is absent.
     */
    private fun names() = AnalyticsRecorder.events.map { it.name + ":" + it.properties.optString("element_id") }

    private fun showing() = dialog.dialog?.isShowing == true

    @Test
    fun showsCardPriceBonusAndPayWays() {
        val content = show(dto(listOf(way("google", "Google Play"), way("paypal", "PayPal")), card()))!!
        assertTrue(showing())
        assertFalse(dialog.isCancelable)
        // Back is ignored as well as the dialog being not cancelable: it is still showing after
        // the press is handled.
        dialog.dialog!!.onBackPressed()
        idle()
        assertTrue(showing())
        assertEquals("Welcome back", content.find<TextView>(R.id.title).text.toString())
        val pay = content.find<TextView>(R.id.pay_button)
        assertEquals("US$1.99\nUS$3.99", pay.text.toString())
        val struck = (pay.text as Spanned).getSpans(0, pay.text.length, StrikethroughSpan::class.java).single()
        // "US$1.99" has 7 characters and the newline makes 8, so the strike starts on the original
        // price and leaves the current price unstruck.
        assertEquals(8, (pay.text as Spanned).getSpanStart(struck))
        assertEquals(Color.parseColor("#2c1802"), pay.currentTextColor)
        assertEquals(1f, pay.alpha)
        assertEquals("50% off", content.find<TextView>(R.id.ext_percent).text.toString())
        assertEquals(View.VISIBLE, content.find<View>(R.id.day_mode_decor).visibility)
        assertEquals(View.VISIBLE, content.find<View>(R.id.pay_way_list).visibility)
        // With several ways, the first one is selected from the start.
        assertEquals(listOf("google"), adapter(content).selectItems.map { it.code })
    }

    @Test
    fun nightModeBareCardAndOnePayWay() {
        // The night-mode flag is committed before show, so it is already set when the dialog
        // builds its views.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE)
            .edit().putBoolean("night_mode", true).commit()
        val bare = card().apply { originalTitle = null; extPercent = null; cardValidityType = 2 }
        val content = show(dto(listOf(way("paypal", "PayPal")), bare).apply { title = "" })!!
        val pay = content.find<TextView>(R.id.pay_button)
        assertEquals("US$1.99", pay.text.toString())
        assertEquals(Color.parseColor("#030100"), pay.currentTextColor)
        assertEquals(0.6f, pay.alpha)
        assertEquals(View.GONE, content.find<View>(R.id.title).visibility)
        assertEquals(View.GONE, content.find<View>(R.id.ext_percent).visibility)
        assertEquals(View.GONE, content.find<View>(R.id.day_mode_decor).visibility)
        // With night mode the button drops to 0.6 alpha, the decor is hidden and the content uses
        // a hardware layer.
        assertEquals(View.LAYER_TYPE_HARDWARE, content.layerType)
        // A single pay way hides the list, yet paying below still goes through that way's code
        // rather than the card's own code.
        assertEquals(View.GONE, content.find<View>(R.id.pay_way_list).visibility)
        content.find<View>(R.id.pay_button).performClick()
        assertEquals("paypal", Billing.getRequests().single().payCode)
    }

    @Test
    fun exposureReportsInOrder() {
        show(dto(listOf(way("google", "Google Play"), way("paypal", "PayPal")), card()))
        // Order matters: operation, then recharge, then the card element, then the pay-style
        // element.
        assertEquals(listOf("operation_expose:return_push_card", "recharge_expose:return_push_card",
            "element_expose:pay_info_card_main", "element_expose:third_pay_style"), names())
        val operation = AnalyticsRecorder.events[0].properties
        assertEquals(600, operation.getInt("act_left_time"))
        assertEquals("c9", operation.getString("chapter_id"))
        // pos comes from the card's sensorsData JSON and chapter_id from the BookChapterInfo
        // passed to show, both merged into the first event.
        assertEquals("card", operation.getString("pos"))
        assertEquals("v726", AnalyticsRecorder.events[3].properties.getString("style"))
        // The pay-style exposure carries the style from thirdSensorsData but no chosen channel
        // yet.
        assertFalse(AnalyticsRecorder.events[3].properties.has("zffs"))
    }

    @Test
    fun tappingPayWaySelectsItAndSelectedOneOnlyReports() {
        val content = show(dto(listOf(way("google", "Google Play"), way("paypal", "PayPal")), card()))!!
        AnalyticsRecorder.events.clear()
        // The second tap hits the way that is already selected: the selection holds, but a click
        // is still reported, so two events carry the channel name.
        tapWay(content, 1)
        tapWay(content, 1)
        assertEquals(listOf("paypal"), adapter(content).selectItems.map { it.code })
        assertEquals(listOf("PayPal", "PayPal"), AnalyticsRecorder.events.map {
            assertEquals("element_click:third_pay_style", it.name + ":" + it.properties.optString("element_id"))
            it.properties.getString("zffs")
        })
        // Changing the way keeps the card's price text.
        assertEquals("US$1.99\nUS$3.99", content.find<TextView>(R.id.pay_button).text.toString())
        content.find<View>(R.id.pay_button).performClick()
        assertEquals("paypal", Billing.getRequests().single().payCode)
    }

    @Test
    fun payUnpaidKeepsDialogPaidConfirmsAndExits() {
        val content = show(dto(listOf(way("google", "Google Play"), way("paypal", "PayPal")), card()))!!
        AnalyticsRecorder.events.clear()
        content.find<View>(R.id.pay_button).performClick()
        idle()
        val request = Billing.getRequests().single()
        // payScene is fixed for this dialog, paySource comes from the dto, and itemId and payCode
        // come from the card and the chosen way.
        assertEquals(listOf("card_week", "google", "return_push", "returnRecommend"),
            listOf(request.itemId, request.payCode, request.paySource, request.payScene))
        assertEquals(listOf("operation_click:return_push_card"), names())
        // An unpaid answer leaves the dialog up, records only the operation click and calls no
        // listener method.
        assertTrue(showing())
        assertTrue(calls.isEmpty())

        Billing.setAnswerPaid(true)
        content.find<View>(R.id.pay_button).performClick()
        idle()
        val report = AnalyticsRecorder.events.single { it.name == "reading_report" }.properties
        // A paid answer adds a reading_report event for the book, then dismisses and calls confirm
        // before exit.
        assertEquals(listOf(48, "b1"), listOf(report.getInt("type"), report.getString("book_id")))
        assertFalse(showing())
        assertEquals(listOf("confirm", "exit"), calls)
    }

    @Test
    fun paySuccessAfterTheActivitySavedItsStateStillDismissesConfirmsAndExits() {
        val content = show(dto(listOf(way("google", "Google Play")), card()))!!
        // After state is saved the activity refuses normal fragment commits, yet the dismiss must
        // still go through.
        controller.saveInstanceState(Bundle())
        Billing.setAnswerPaid(true)
        content.find<View>(R.id.pay_button).performClick()
        idle()
        assertFalse(showing())
        assertEquals(listOf("confirm", "exit"), calls)
    }

    @Test
    fun secondOfferReplacesTheFirstAndCloseReportsDismissesAndCancels() {
        show(dto(listOf(way("google", "Google Play")), card()))
        // Keeping the first instance lets the test check that showing a second offer dismisses it.
        val first = dialog
        val content = show(dto(listOf(way("google", "Google Play")), card("US$0.99")))!!
        assertFalse(first.dialog?.isShowing == true)
        assertTrue(showing())
        AnalyticsRecorder.events.clear()
        content.find<View>(R.id.close_button).performClick()
        idle()
        // Close reports a click on the card element, dismisses, and calls only cancel.
        assertEquals(listOf("element_click:return_push_card"), names())
        assertFalse(showing())
        assertEquals(listOf("cancel"), calls)
    }

    @Test
    fun noCardInfoShowsNothing() {
        assertNull(show(dto(listOf(way("google", "Google Play")), null)))
        assertFalse(showing())
        assertTrue(AnalyticsRecorder.events.isEmpty())
    }

    private fun endCountdown(serverUp: Boolean, costKey: String): View {
        // Port 0 asks for any free port; stopping the server at once when serverUp is false makes
        // the reload request fail.
        val started = AppServer.start(0)
        NetWriter.serverAddress = "http://127.0.0.1:" + started.port
        if (serverUp) server = started else started.stop()
        // itemId card_old lets a reloaded card be told apart; the 2-second left time runs out
        // within the 3 seconds idled below.
        val old = card(leftTime = 2).apply { itemId = "card_old"; activeData.costKey = costKey }
        val content = show(dto(listOf(way("paypal", "PayPal (old)"), way("local", "Local")), old))!!
        assertEquals(View.VISIBLE, content.find<View>(R.id.card_countdown).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The answer arrives on another thread, so the loop sleeps in real time and idles the
        // looper up to 100 times, about 2 seconds. It leaves early once the new price shows.
        for (i in 0 until 100) {
            Thread.sleep(20)
            idle()
            if (content.find<TextView>(R.id.pay_button).text.startsWith("US$2.99")) break
        }
        // Laying out again gives the reloaded list view holders before the test reads or taps it.
        layOut(content)
        return content
    }

    @Test
    fun countdownEndReloadsCardKeepingPayWayByCode() {
        val content = endCountdown(true, "return_card_7d")
        assertEquals("US$2.99\nUS$5.99", content.find<TextView>(R.id.pay_button).text.toString())
        assertEquals(View.VISIBLE, content.find<View>(R.id.card_countdown).visibility)
        val adapter = adapter(content)
        assertEquals(2, adapter.itemCount)
        // The old selected way had a channel marked as old, while the reloaded list has a way with
        // the same code and a new channel. That new entry is the one selected, so the match is
        // made by code.
        assertEquals(listOf("PayPal"), adapter.selectItems.map { it.payment_Channel })
        content.find<View>(R.id.pay_button).performClick()
        // The reloaded card brings its own itemId, which replaces card_old.
        assertEquals(listOf("card_week", "paypal"), Billing.getRequests().single().let { listOf(it.itemId, it.payCode) })
    }

    @Test
    fun countdownEndWithoutNewCardOrAnswerKeepsOldCard() {
        // One pass gets an answer with no matching card and the other gets no answer at all; both
        // must keep the old card.
        for ((up, key) in listOf(true to "unknown_offer", false to "return_card_7d")) {
            val content = endCountdown(up, key)
            assertEquals("US$1.99\nUS$3.99", content.find<TextView>(R.id.pay_button).text.toString())
            // The ended countdown is hidden and stays hidden after tapping another way.
            assertEquals(View.GONE, content.find<View>(R.id.card_countdown).visibility)
            assertEquals(listOf("PayPal (old)"), adapter(content).selectItems.map { it.payment_Channel })
            tapWay(content, 1)
            assertEquals(View.GONE, content.find<View>(R.id.card_countdown).visibility)
            // Each pass dismisses its dialog and stops its server, so the next pass starts alone.
            dialog.dismissAllowingStateLoss()
            idle()
            server?.stop()
            server = null
        }
    }
}
