/*
 * Each pull runs on a pooled thread and ends in one callback call on the main thread: onPulled
 * with the parsed response, or onError with a code. A null callback just drops the outcome. The
 * shared instance serves all callers.
 */
package com.tormelin.extend

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Runs requests to the app server off the main thread: a GET of the url, the JSON answer parsed
 * into the response type with Gson, and the callback posted to the main thread.
 */
class HttpHelper {

    /**
     * A cached pool reuses idle threads and makes new ones when all are busy.
     */
    private val executor = Executors.newCachedThreadPool()

    private val gson = Gson()

    fun <T> pull(protocolId: Int, url: String?, responseType: Class<T>?, callback: PullCallback<T?>?) {
        executor.execute {
            // Stays -1 unless the server answered with a status other than 200.
            var errCode = NETWORK_ERROR
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = TIMEOUT_MILLIS
                    connection.readTimeout = TIMEOUT_MILLIS
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        errCode = connection.responseCode
                        // Throwing here routes a non-200 answer through the same catch, now with
                        // the status as its code, such as 404.
                        throw IOException("protocol $protocolId answered HTTP $errCode")
                    }
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    // A body that is not valid JSON for the type throws, and ends in onError with
                    // -1.
                    val response = gson.fromJson(body, responseType)
                    postToMain { callback?.onPulled(response) }
                } finally {
                    // Runs whether reading succeeded or not, releasing the connection.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Catches any Exception, a malformed or null url included, so a failed request
                // still reaches the callback instead of ending the pool thread.
                postToMain { callback?.onError(errCode, e) }
            }
        }
    }

    private fun postToMain(action: () -> Unit) {
        // A new main-looper Handler per post, so callbacks run on the main thread and may touch
        // views.
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        /** The error code when no HTTP answer came (no connection, a broken or unreadable answer). */
        const val NETWORK_ERROR = -1

        private const val TIMEOUT_MILLIS = 10_000

        @JvmField
        val instance = HttpHelper()
    }
}
