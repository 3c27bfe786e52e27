/*
 * Sends one analytics event per finished browse task through AnalyticsRecorder, under the EVENT
 * name.
 */
package analytics

import android.app.Activity
import com.tormelin.analytics.AnalyticsRecorder
import org.json.JSONObject

/** Records how a browse task ended: the task's tag, whether it earned the reward, and the screen. */
object BrowseRecorder {

    const val EVENT = "browse_task"

    @JvmStatic
    fun record(activity: Activity?, tag: String?, success: Boolean) {
        // org.json drops a key whose value is null, so a null tag or activity leaves that key out.
        val properties = JSONObject()
            .put("tag", tag)
            .put("success", success)
            .put("page", activity?.javaClass?.simpleName)
        AnalyticsRecorder.record(EVENT, properties)
    }
}
