// Stands in for the crash and error reporting service: each reported error is logged.
package analytics

import android.util.Log

object ErrorReporter {

    private const val TAG = "ErrorReporter"

    @JvmStatic
    fun report(e: Throwable?) {
        Log.e(TAG, "reported", e)
    }
}
