/*
 * Builds the JSON properties of an analytics event and hands them to AnalyticsRecorder.
 * createElementData starts the object, appendCustomData merges the server's report data into it,
 * and trackEvent records it. The JSONObject is filled in place, so merging has to happen before
 * trackEvent.
 */
package com.tormelin.tracking

import android.content.Context
import com.tormelin.analytics.AnalyticsRecorder
import org.json.JSONException
import org.json.JSONObject

object TrackingHelper {

    /**
     * The properties of an event about the element elementId.
     */
    fun createElementData(elementId: String): JSONObject {
        val data = JSONObject()
        data.put("element_id", elementId)
        return data
    }

    /**
     * Copies the properties of trackingData's sensorsData into data; sensorsData that is no JSON
     * object goes in whole under "sensors_data".
     */
    fun appendCustomData(data: JSONObject, trackingData: TrackingData) {
        val sensorsData = trackingData.sensorsData
        // Null or empty report data adds nothing.
        if (sensorsData.isNullOrEmpty()) return
        try {
            val custom = JSONObject(sensorsData)
            // Keys already in data are overwritten by the server's values.
            for (key in custom.keys()) {
                data.put(key, custom.get(key))
            }
        } catch (e: JSONException) {
            // Text that parses but is not an object, such as the array "[1]", also ends up here.
            data.put("sensors_data", sensorsData)
        }
    }

    fun trackEvent(context: Context, event: String, data: JSONObject) {
        AnalyticsRecorder.record(event, data)
    }
}
