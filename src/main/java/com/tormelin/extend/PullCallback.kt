/*
 * Callback for one request; the in variance lets a callback for a supertype serve a request for a
 * narrower type.
 */
package com.tormelin.extend

/**
 * The answer to a request made through [HttpHelper], delivered on the main thread: the parsed
 * response, or the error with the HTTP status (or [HttpHelper.NETWORK_ERROR]) that stopped it.
 */
abstract class PullCallback<in T> {

    abstract fun onPulled(response: T)

    abstract fun onError(errCode: Int, msg: Throwable?)
}
