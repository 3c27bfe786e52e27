/*
 * Turns an ndaction url into an Android action: NdAction parses it, and only a browser action is
 * carried out, by starting a VIEW intent on its parameter. The optional callback hears one
 * outcome, either a failure or a success.
 */
package action

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.tormelin.zone.ndaction.ExecuteCallback
import com.tormelin.zone.ndaction.NdAction

/** Executes an ndaction url from an activity: "tobrowser" opens its page in a browser. */
object ActionExecutor {

    @JvmStatic
    fun execute(activity: Activity?, url: String?, callback: ExecuteCallback?) {
        val action = NdAction.Action.parse(url, null)
        // A null activity, a url NdAction cannot parse (action is then null) and any other action
        // type all fail here, before any intent is built.
        if (activity == null || action?.type() != NdAction.TO_BROWSER) {
            callback?.onExecuteFailed(IllegalArgumentException("cannot execute $url"))
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(action.parameter()))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            callback?.onExecuteFailed(e)
            return
        }
        callback?.onExecuteSuccess()
    }
}
