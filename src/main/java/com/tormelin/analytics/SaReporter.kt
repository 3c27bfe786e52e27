package com.tormelin.analytics

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import com.tormelin.bookread.text.readfile.BookChapterInfo
import com.tormelin.tracking.TrackingData
import com.tormelin.tracking.TrackingHelper
import org.json.JSONObject

/**
 * Builds and sends element reports. Each starts from TrackingHelper's element data and adds the
 * screen's activity name, plus the book and chapter when known. It then merges the offer's
 * tracking data and goes to AnalyticsRecorder under its event name.
 */
object SaReporter {

    /**
     * The exposure of a recharge offer, with the seconds its offer has left.
     */
    fun reportRechargeExpose(
        view: View?, bookChapterInfo: BookChapterInfo?, actLeftTime: Int, rechargeSensorsData: String?,
        elementId: String
    ) {
        val data = elementData(view, bookChapterInfo, elementId)
        data.put("act_left_time", actLeftTime)
        TrackingHelper.appendCustomData(data, TrackingData.Builder().setSensorsData(rechargeSensorsData).build())
        AnalyticsRecorder.record("recharge_expose", data)
    }

    /**
     * The exposure (expose) or click of an operation element; both carry the exposure data, a
     * click also the click data.
     */
    fun reportOperation(
        view: View?, bookChapterInfo: BookChapterInfo?, actLeftTime: Int, clickData: String?, exposeData: String?,
        elementId: String, expose: Boolean
    ) {
        val data = elementData(view, bookChapterInfo, elementId)
        data.put("act_left_time", actLeftTime)
        TrackingHelper.appendCustomData(data, TrackingData.Builder().setSensorsData(exposeData).build())
        if (!expose) {
            TrackingHelper.appendCustomData(data, TrackingData.Builder().setSensorsData(clickData).build())
        }
        // The event name follows expose alone: true gives operation_expose, false gives
        // operation_click.
        AnalyticsRecorder.record(if (expose) "operation_expose" else "operation_click", data)
    }

    /**
     * A click on the element elementId of view.
     */
    fun reportClick(view: View?, elementId: String, trackingData: TrackingData) {
        // A plain click has no book context, so no book or chapter ids are added.
        val data = elementData(view, null, elementId)
        TrackingHelper.appendCustomData(data, trackingData)
        AnalyticsRecorder.record("element_click", data)
    }

    private fun elementData(view: View?, bookChapterInfo: BookChapterInfo?, elementId: String): JSONObject {
        val data = TrackingHelper.createElementData(elementId)
        var context = view?.context
        // Unwraps ContextWrapper layers until an Activity turns up; a view with no context, or a
        // chain without an Activity, leaves page out.
        while (context !is Activity && context is ContextWrapper) {
            context = context.baseContext
        }
        if (context is Activity) {
            data.put("page", context.javaClass.simpleName)
        }
        // Null info adds no book fields; null ids inside it make org.json drop those keys.
        bookChapterInfo?.let {
            data.put("book_id", it.bookId)
            data.put("chapter_id", it.chapterId)
        }
        return data
    }
}
