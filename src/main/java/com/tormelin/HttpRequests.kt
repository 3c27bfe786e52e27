/*
 * Builds requests for HttpHelper: callers set the public fields on a Builder, then call execute.
 */
package com.tormelin

import com.tormelin.extend.HttpHelper
import com.tormelin.extend.PullCallback

object HttpRequests {

    /**
     * Static for Java callers, which give T explicitly, as in HttpRequests.<Foo>builder(helper).
     */
    @JvmStatic
    fun <T> builder(httpHelper: HttpHelper) = Builder<T>(httpHelper)

    /**
     * One request to the app server: its protocol, url and response type, and the callback that
     * gets the answer. execute() sends it through the HttpHelper only when it is enabled.
     */
    class Builder<T>(private val httpHelper: HttpHelper) {
        var responseType: Class<T>? = null
        var protocolId = 0
        var url: String? = null
        var enabled = false
        var callback: PullCallback<T?>? = null

        fun execute() {
            // A builder left with enabled false sends nothing, and its callback is never called.
            if (enabled) {
                httpHelper.pull(protocolId, url, responseType, callback)
            }
        }
    }
}
