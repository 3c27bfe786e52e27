/*
 * Base for countdown text views. start sets an end time on the uptime clock and runs the tick at
 * once. The tick then reposts itself on the view's queue at each whole second until the end,
 * calling onTick each time and onEnd once. Subclasses only supply formatTime.
 */
package com.tormelin.common.view

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text that counts down to an end time, once a second, and tells its listener about the time
 * left (in milliseconds) and the end. V is the concrete view the listener gets.
 */
abstract class CountdownView<V : CountdownView<V>> @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    interface OnCountdownListener<V> {
        fun onTick(view: V?, leftTime: Long)
        fun onTimeUpdate(view: V?, leftTime: Long)
        fun onEnd(view: V?)
    }

    var countdownListener: OnCountdownListener<V>? = null

    /** Counting down: started, not yet ended or stopped. */
    var isRunning = false
        private set

    private var endTime = 0L

    private val tick = object : Runnable {
        override fun run() {
            // The uptime clock does not jump when the wall clock is changed.
            val leftTime = endTime - SystemClock.uptimeMillis()
            if (leftTime <= 0) {
                text = formatTime(0)
                isRunning = false
                countdownListener?.onEnd(self())
                return
            }
            text = formatTime(leftTime)
            countdownListener?.onTick(self(), leftTime)
            // Waits for the next whole second: 3500 ms left posts in 500 ms, then 3000 left posts
            // in 1000.
            postDelayed(this, leftTime % 1000 + if (leftTime % 1000 == 0L) 1000 else 0)
        }
    }

    /**
     * Shows and starts counting down leftSeconds from now, replacing a running countdown; with no
     * time left it only hides.
     */
    fun start(leftSeconds: Long) {
        // Clears any posted tick so that two countdowns never run on one view.
        removeCallbacks(tick)
        if (leftSeconds <= 0) {
            isRunning = false
            visibility = GONE
            return
        }
        visibility = VISIBLE
        isRunning = true
        // Seconds become ms, so 90 ends 90000 ms from now.
        endTime = SystemClock.uptimeMillis() + leftSeconds * 1000
        countdownListener?.onTimeUpdate(self(), leftSeconds * 1000)
        // The first tick runs at once, so the text shows without waiting a second.
        tick.run()
    }

    fun stop() {
        isRunning = false
        removeCallbacks(tick)
    }

    override fun onDetachedFromWindow() {
        // Stopping on detach removes the pending tick, and onEnd is then not called.
        stop()
        super.onDetachedFromWindow()
    }

    /** The text shown for leftTime milliseconds. */
    protected abstract fun formatTime(leftTime: Long): CharSequence

    @Suppress("UNCHECKED_CAST")
    private fun self(): V = this as V
}
