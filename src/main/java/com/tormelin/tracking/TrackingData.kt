/*
 * Carries the server's report text for an event; the constructor is private, so instances come
 * only from Builder, whose sensorsData starts as null.
 */
package com.tormelin.tracking

/**
 * The server's report data that goes with an event: sensorsData is a JSON object of properties.
 */
class TrackingData private constructor(val sensorsData: String?) {

    class Builder {
        private var sensorsData: String? = null

        fun setSensorsData(sensorsData: String?): Builder {
            this.sensorsData = sensorsData
            return this
        }

        fun build(): TrackingData {
            return TrackingData(sensorsData)
        }
    }
}
