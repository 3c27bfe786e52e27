/*
 * Runs a timed browse task inside a headless fragment. A tip dialog comes first, and confirming it
 * creates this fragment, which fires the task's action URL and then measures how long the host
 * stayed paused. On a resume after a long enough pause, it requests the reward through protocol
 * 1037, unlocks any rewarded chapters and reports through TaskListener; otherwise it reports
 * closure. Callbacks reach the fragment only through weak references, so they do nothing once it
 * has been collected.
 */
package com.tormelin.bookread.text.browse

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.tormelin.ContextUtils
import com.tormelin.HttpRequests
import com.tormelin.bookread.text.readfile.ChapterInfo
import com.tormelin.bookread.text.readfile.ChapterLoader
import com.tormelin.common.ToastUtil
import com.tormelin.extend.HttpHelper
import com.tormelin.extend.PullCallback
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.netprotocol.netreader.NetWriter
import com.tormelin.welfare.dialog.BrowseThirdPageTipDialog
import com.tormelin.welfare.dialog.TipInfo
import com.tormelin.zone.ndaction.ExecuteCallback
import com.tormelin.zone.ndaction.NdAction
import java.lang.ref.WeakReference
import analytics.BrowseRecorder
import analytics.ErrorReporter
import log.LogUtil
import reward.RewardHelper
import action.ActionExecutor
import task.TaskInfo
import util.ActivityHelper

class HalfBrowseTaskFragment : Fragment() {

    /**
     * Set by add before the commit; it receives either the reward response or a close notice.
     */
    private var taskListener: TaskListener? = null

    private var hostActivity: FragmentActivity? = null

    private var chapterInfo: ChapterInfo? = null

    private var taskInfo: TaskInfo? = null

    /**
     * true:跳转浏览器浏览
     */
    private var isToBrowser: Boolean = false

    // 标记是否在浏览
    private var browsing: Boolean = false

    /**
     * Wall-clock time of the latest onPause. It stays zero until the first pause, so the resume
     * that follows attachment is not scored.
     */
    private var lastPauseTime = 0L

    /**
     * Built in registerDismissListener; invoking it removes this fragment from the host.
     */
    private var dismissListener: DialogInterface.OnDismissListener? = null

    /**
     * onTaskResponse receives a reward response that passed the resultState check; onTaskClosed is
     * called when the browse fails, is too short, or the request errors.
     */
    interface TaskListener {
        fun onTaskResponse(response: ProtocolData.Response_1037?)
        fun onTaskClosed(activity: FragmentActivity?)
    }

    /**
     * 启动前会先弹出说明提示
     * 再进行浏览跳转
     */
    companion object BrowseTaskLauncher {

        const val TAG = "HalfBrowseTaskFragment"

        const val BROWSE_KEY = "browse_act_key"

        /**
         * Wraps the caller's listener so that closing a repeatable task can reopen the tip before
         * the caller hears about the close.
         */
        fun launch(
            activity: FragmentActivity,
            tipInfo: TipInfo?,
            taskListener: TaskListener?
        ) {
            tipInfo ?: return
            showTip(activity, tipInfo, object : TaskListener {
                override fun onTaskResponse(response: ProtocolData.Response_1037?) {
                    taskListener?.onTaskResponse(response)
                }

                override fun onTaskClosed(closedActivity: FragmentActivity?) {
                    // 还有剩余次数时再次弹出提示
                    if (tipInfo.isRepeatable()) {
                        if (tipInfo.remainTimes > 0) {
                            tipInfo.firstShow = false
                            showTip(activity, tipInfo, this)
                        }
                    }
                    taskListener?.onTaskClosed(closedActivity)
                }
            })
        }

        private fun showTip(
            activity: FragmentActivity,
            tipInfo: TipInfo?,
            taskListener: TaskListener
        ) {
            tipInfo ?: return
            // The dialog callback can fire after the activity is gone, so a weak reference plus
            // the isDead check skips start in that case.
            val fragmentActivityWeakReference = WeakReference(activity)
            BrowseThirdPageTipDialog.show(activity, tipInfo) {
                val fragmentActivity = fragmentActivityWeakReference.get()
                if (!ActivityHelper.isDead(fragmentActivity)) {
                    start(fragmentActivity, tipInfo, taskListener)
                }
            }
        }

        /**
         * Loads chapter info for the current activity so that the reward request can name the book
         * and chapter.
         */
        fun start(
            activity: FragmentActivity?,
            taskInfo: TaskInfo?,
            taskListener: TaskListener
        ) {
            taskInfo ?: return
            val chapterInfo = ChapterLoader.load(activity)
            add(activity, taskInfo, chapterInfo, taskListener)
        }

        /**
         * Returns without doing anything for a null or dead activity, so no fragment is created
         * then.
         */
        fun add(
            activity: FragmentActivity?,
            taskInfo: TaskInfo?,
            chapterInfo: ChapterInfo?,
            taskListener: TaskListener?
        ) {
            if(activity == null) return
            if (ActivityHelper.isDead(activity)) return
            val fragment = HalfBrowseTaskFragment().apply {
                setTaskInfo(taskInfo, chapterInfo)
                this.taskListener = taskListener
            }
            val fm = activity.supportFragmentManager
            val prevFragment = fm.findFragmentByTag(BROWSE_KEY)
            val ft = fm.beginTransaction()
            if (prevFragment != null) { // 已经存在就先移除
                ft.remove(prevFragment)
            }
            // The fragment is added with no container, so it has no view and exists only for its
            // lifecycle callbacks. commitAllowingStateLoss avoids the exception commit throws
            // after the state has been saved.
            ft.add(fragment, BROWSE_KEY) // 静默处理
            ft.commitAllowingStateLoss()
        }

        /**
         * Removes whatever fragment is tagged BROWSE_KEY, if any. It is called after a reward or a
         * failed duration check.
         */
        fun remove(activity: FragmentActivity?) {
            if (ActivityHelper.isDead(activity)) return
            val fm = activity!!.supportFragmentManager
            val prevFragment = fm.findFragmentByTag(BROWSE_KEY)
            if (prevFragment != null) {
                val ft = fm.beginTransaction()
                ft.remove(prevFragment)
                ft.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Fires the task's action. Browser-type actions set browsing before execution, so a pause
     * caused by leaving the app is timed from then.
     */
    private fun startBrowseTask() {
        val taskInfo = this.taskInfo ?: return
        val actionUrl = taskInfo.actionUrl()
        val action = NdAction.Action.parse(actionUrl,null)?:return
        if(action.type() == "tobrowser"){ //跳转浏览器
            browsing = true
        }

        val fragmentRef = WeakReference(this)
        // A successful execution only re-marks browsing; a failed one reports the task as closed.
        ActionExecutor.execute(hostActivity, actionUrl, object : ExecuteCallback() {

            override fun onExecuteSuccess() {
                fragmentRef.get()?.markBrowsePending()
            }

            override fun onExecuteFailed(e: Throwable?) {
                fragmentRef.get()?.onBrowseFinished()
            }
        })
    }

    private fun notifyTaskClosed() {
        taskListener?.onTaskClosed(hostActivity)
    }

    /**
     * Unlike notifyTaskClosed, this also detaches the fragment, ending the task.
     */
    private fun notifyTaskResponse(response: ProtocolData.Response_1037?) {
        taskListener?.onTaskResponse(response)
        removeFragment()
    }

    private fun isToBrowserTask(taskInfo: TaskInfo?): Boolean {
        val action = NdAction.Action.parse(taskInfo?.actionUrl(), null) ?: return false
        return action.type() == "tobrowser"
    }

    /**
     * 请求浏览任务奖励
     */
    private fun requestReward() {
        // bookId is read once so that the chapter unlock uses the same id that was sent in the
        // request.
        val bookId = chapterInfo?.bookId
        val writer = NetWriter().apply {
            append("bookId", bookId)
            append("chapterId", chapterInfo?.chapterId)
            append("extraParam", taskInfo?.extraParam())
        }
        val url = writer.url(1037)
        val fragmentRef = WeakReference(this)
        HttpRequests.builder<ProtocolData.Response_1037>(HttpHelper.instance).apply {
            responseType = ProtocolData.Response_1037::class.java
            protocolId = 1037
            this.url = url
            enabled = true
            callback = object : PullCallback<ProtocolData.Response_1037?>() {
                override fun onPulled(response: ProtocolData.Response_1037?) {
                    // Chapters are unlocked and the listener is notified only when resultState is
                    // 10000. Other responses just show the toast below.
                    if (response != null && response.resultState == 10000) {
                        if (response.rewardType == 1) {
                            // A rewardChapterIds value of "12,15" becomes the array ["12", "15"],
                            // which is spread into unlockChapters.
                            val rewardChapterIds = response.rewardChapterIds?.split(",")?.toTypedArray()
                            // Unlock errors are logged and reported instead of thrown, so
                            // notifyTaskResponse still runs.
                            try {
                                if (rewardChapterIds != null && rewardChapterIds.isNotEmpty()) {
                                    RewardHelper.unlockChapters(bookId, 0, *rewardChapterIds)
                                }
                            } catch (e: Throwable) {
                                LogUtil.logError(e)
                                ErrorReporter.report(e)
                            }
                        }
                        fragmentRef.get()?.run {
                            notifyTaskResponse(response)
                        }

                    }
                    // Runs for every pulled response, including successful and null ones.
                    ToastUtil.showToast(response?.errMsg)
                }

                // On a network error the listener hears of the close, but the fragment stays
                // attached.
                override fun onError(errCode: Int, msg: Throwable?) {
                    fragmentRef.get()?.run {
                        notifyTaskClosed()
                    }
                }
            }
        }.execute()
    }

    /**
     * For browser tasks it records a failed browse and clears browsing, so a later resume cannot
     * grant a reward.
     */
    private fun onBrowseFinished() {
        if (isToBrowser) {
            browsing = false
            BrowseRecorder.record(activity, taskInfo?.rewardTag(), false)
        }
        taskListener?.onTaskClosed(activity)
    }

    private fun markBrowsePending() {
        if (isToBrowser) {
            browsing = true
        }
    }

    private fun registerDismissListener() {
        val fragmentRef = WeakReference(this)
        dismissListener = DialogInterface.OnDismissListener { fragmentRef.get()?.removeFragment() }
    }
    private fun setTaskInfo(taskInfo: TaskInfo?, chapterInfo: ChapterInfo?) {
        this.taskInfo = taskInfo
        this.chapterInfo = chapterInfo
        isToBrowser = isToBrowserTask(taskInfo)
    }
    /**
     * hostActivity is used for executing the action and for removal, and it is set only when the
     * context resolves to a FragmentActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val contextActivity = ContextUtils.getActivity(context)
        if (contextActivity is FragmentActivity) {
            hostActivity = contextActivity
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on the first creation. A fragment recreated from saved state does not fire the
        // action again, and it has no task info or listener.
        if (null == savedInstanceState) {
            startBrowseTask()
            registerDismissListener()
        }
    }

    override fun onPause() {
        super.onPause()
        lastPauseTime = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
        taskInfo?.let {

            val current = System.currentTimeMillis()
            val pausedDuration = current - lastPauseTime
            // All three checks must pass: a recorded pause, an active browse, and a gap above one
            // second. Short interruptions are ignored.
            if (lastPauseTime > 0 && browsing && pausedDuration > 1000) {
                //浏览完成
                browsing = false
                // With minBrowseMillis at 10000, a 12000 ms pause earns the reward, while a 1500
                // ms pause closes the task and removes the fragment.
                val success = pausedDuration > it.minBrowseMillis() // 校验是否达到奖励的最短时间
                BrowseRecorder.record(activity, it.rewardTag(), success)
                if (success) {
                    requestReward()
                } else {
                    notifyTaskClosed()
                    removeFragment()
                }
            }
        }
    }

    /**
     * Removal goes through the launcher by tag, so it removes whichever browse fragment the host
     * currently holds under BROWSE_KEY.
     */
    private fun removeFragment() {
        BrowseTaskLauncher.remove(hostActivity)
    }

}
