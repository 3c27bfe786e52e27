/*
 * Supplies CountdownView's text for the time left.
 */
package com.tormelin.widgets

import android.content.Context
import android.util.AttributeSet
import com.tormelin.common.view.CountdownView
import java.util.Locale

/**
 * The offer countdown: the time left as hours:minutes:seconds, rounded up to whole seconds.
 */
class CustomCountDowView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : CountdownView<CustomCountDowView>(context, attrs) {

    override fun formatTime(leftTime: Long): CharSequence {
        // Adding 999 rounds up: 1 ms shows 00:00:01, 0 shows 00:00:00, and 3,661,000 ms is 3661 s,
        // shown as 01:01:01. Hours do not wrap at 24.
        val seconds = (leftTime + 999) / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
