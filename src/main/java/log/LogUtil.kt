/*
 * Writes errors to the error log under one fixed tag, together with the throwable's stack trace.
 */
package log

import android.util.Log

object LogUtil {

    private const val TAG = "Tormelin"

    @JvmStatic
    fun logError(e: Throwable?) {
        Log.e(TAG, e?.message, e)
    }
}
