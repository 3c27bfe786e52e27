// Stands in for the analytics SDK that the app's reporters (SaReporter, TrackingHelper,
// ReadingReporter) send their events to: each event is logged and kept, so a run can read it back.
package com.tormelin.analytics

import android.util.Log
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object AnalyticsRecorder {

    private const val TAG = "Analytics"

    class Event(val name: String, val properties: JSONObject)

    /** Every event sent so far, oldest first. */
    val events: MutableList<Event> = CopyOnWriteArrayList()

    fun record(name: String, properties: JSONObject) {
        Log.i(TAG, "$name $properties")
        events.add(Event(name, properties))
    }
}
