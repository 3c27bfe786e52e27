/*
 * Shows a dialog that unlocks a chapter after the reader either watches a rewarded ad or completes
 * a browse task. onViewCreated builds the binding, themes the view and makes the watch button
 * double as a progress bar: a clipped gradient is layered over a rounded background. It then
 * registers with WatchAdvertiseManager, whose countdown ticks set the bar level, and it
 * unregisters in onDestroyView. A click goes ahead only when the bar is full. Async callbacks
 * reach the holder through a WeakReference and stop if it has been collected.
 */
package com.tormelin.bookread.text.advertise

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.View

import androidx.fragment.app.FragmentActivity

import a3.ViewContextUtils

import c4.AdShowHelper
import c4.ResUtils
import c4.SpanUtils

import com.tormelin.ActivityUtils
import com.tormelin.ApplicationInit
import com.tormelin.R
import com.tormelin.advertise.AdvertiseActionHandler
import com.tormelin.advertise.AdvertiseInfo
import com.tormelin.bookread.text.ReadTextHelper
import com.tormelin.bookread.text.browse.BrowseTaskListener
import com.tormelin.bookread.text.browse.HalfBrowseTaskFragment
import com.tormelin.bookread.text.readfile.ChapterInfo
import com.tormelin.common.ToastUtils
import com.tormelin.common.ViewUtils
import com.tormelin.databinding.WatchAdMultiDialogLayoutBinding
import com.tormelin.netprotocol.ProtocolData
import com.tormelin.netprotocol.data.AdmobAdDto20018
import com.tormelin.welfare.dialog.TextAnimator
import com.tormelin.widgets.VisibilityWatcher

import h7.CenteredImageSpan

import j8.DrawableFactory

import o0.EventCodes
import o0.Tracker

import v4.DimenUtils

import w3.ContextUtils

import x3.BaseHolder

import java.lang.ref.WeakReference

/**
 * The chapter comes from setChapter and is passed to the unlock and tracking calls. Which tracking
 * event is sent depends on data.isBrowseTask.
 */
class WatchAdvertiseFreeChapterDialogViewHolder(private val activity: FragmentActivity) :
    BaseHolder<WatchAdDialogData>(activity, R.layout.watch_ad_multi_dialog_layout),
    WatchAdvertiseManager.Callback {

    /**
     * Stays null until setChapter is called; isSameChapter returns false while it is null.
     */
    private var chapter: ChapterInfo? = null
    /**
     * Its level runs from 0 to 10000, and 10000 is a full bar that permits a click. It is assigned
     * in onViewCreated, and onWatchClick dereferences it with !!.
     */
    var progressDrawable: ClipDrawable? = null
    /**
     * Assigned in onViewCreated, so a bindView call made before that returns without doing
     * anything.
     */
    var binding: WatchAdMultiDialogLayoutBinding? = null
    private val elementType = 8
    /**
     * Starts and resets the timer text on the watch button.
     */
    private val textAnimator = TextAnimator(0)

    /**
     * The title always gets the same pink, while the content colour depends on night mode.
     */
    override fun bindView(view: View?, data: WatchAdDialogData?) {
        if (view == null || data == null || binding == null) {
            return
        }

        val activity = getActivity()
        if (ContextUtils.isActivityDestroyed(activity)) {
            return
        }

        val isNight = isNightMode
        val contentColor = if (isNight) "#f94b9b" else "#fd39a3"

        val title = SpanUtils.colorText(activity, data.title, Color.parseColor("#fd39a3"))
        binding?.titleText?.setText(title)

        val content = SpanUtils.colorText(activity, data.content, Color.parseColor(contentColor))
        binding?.contentText?.setText(content)
    }

    private fun onWatchClick(weakRef: WeakReference<WatchAdvertiseFreeChapterDialogViewHolder>, view: View, clickedView: View?) {
        val data = this.data
        // A level below 10000 means the countdown is still running, so the click only shows a
        // toast.
        if (progressDrawable!!.level < 10000) {
            ToastUtils.show(R.string.watch_freezing_toast)
            return
        }

        // Sends the tracking event with show set to false before either unlock path runs.
        showUnlockDialog(false)

        val activity = ViewContextUtils.getActivity(clickedView)
        if (data!!.isBrowseTask) {
            // A browse task needs a FragmentActivity; without one the click ends here, after
            // tracking.
            if (activity !is FragmentActivity) return
            HalfBrowseTaskFragment.show(activity, data, UnlockCallback(activity, weakRef, data))
            return
        }

        // The rewarded-ad path; the handler below reacts to the ad callbacks.
        AdShowHelper.show(activity, data.adInfo, object : AdvertiseActionHandler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // Only this message code triggers a reader refresh; all other codes are
                    // ignored.
                    9088 -> {
                        ReadTextHelper.refresh(true, 1, null)
                    }
                }
            }

            override fun onAdReward(advertiseInfo: AdvertiseInfo) {
                super.onAdReward(advertiseInfo)
                // If the holder has been collected, the reward is dropped.
                val holder = weakRef.get() ?: return
                val adDto = holder.data?.adDto ?: return
                // Wraps the holder's adDto and raises currentWatchNum by one before the unlock
                // request, so a count of 2 is sent as 3.
                val dto = AdmobAdDto20018(adDto)
                dto.currentWatchNum++
                ChapterUnlockManager.instance.rewardUnlock(
                    ViewContextUtils.getActivity(view), dto, false, chapter
                )
            }
        })
    }

    /**
     * Closing is left entirely to the holder's listener.
     */
    private fun onCloseClick(view: View?) {
        listener.onClose()
    }

    override fun onViewCreated(itemView: View) {
        // Must run first, because every later step reads the binding.
        binding = WatchAdMultiDialogLayoutBinding.a(itemView)

        val isNight = isNightMode
        ViewUtils.applyTheme(itemView, isNight)
        val alpha = if (isNight) 1f else 0.88f
        binding?.watchButton?.alpha = alpha

        // data must already be set when the view is created, or !! throws here.
        val data = data!!

        // 图标
        val iconDrawable = ResUtils.getDrawable(data.iconRes)
        // Browse-task icons are 15×15 dp; all others are 18×13 dp.
        val iconWidth = if (data.isBrowseTask) 15f else 18f
        val iconHeight = if (data.isBrowseTask) 15f else 13f
        iconDrawable.setBounds(
            0, 0, DimenUtils.dpToPx(iconWidth), ContextUtils.dp(ApplicationInit.appContext, iconHeight)
        )
        // The image span replaces these placeholder characters, and two spaces separate the icon
        // from the prefix. For prefix "Watch" the text is "<left_img>  Watch", with the span over
        // indices 0 to 10. A null prefix leaves only the icon.
        val placeholder = "<left_img>"
        val content = placeholder + "  " + (data.prefix ?: "")
        val spannable = SpannableString(content)
        val imageSpan = CenteredImageSpan(iconDrawable)
        imageSpan.padding = ContextUtils.dp(ApplicationInit.appContext, 0.5f)
        spannable.setSpan(imageSpan, 0, placeholder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val textView = binding?.watchButton
        textView?.text = spannable

        // 背景图
        val backgroundColor = Color.parseColor(if (isNight) "#d8d8d8" else "#787878")
        // The same radius rounds both the background and the progress gradient, so the two layers
        // line up.
        val radius = ContextUtils.dp(ApplicationInit.appContext, 33f)
        val background = DrawableFactory.createRoundRect(
            getActivity(), backgroundColor, 0, 0, radius
        )

        val progressColorArray = if (isNight) intArrayOf(
            Color.parseColor("#f967aa"), Color.parseColor("#f94798")
        ) else intArrayOf(
            Color.parseColor("#c75186"), Color.parseColor("#c7397a")
        )
        val progressBackground = DrawableFactory.createGradient(
            getActivity(),
            progressColorArray,
            GradientDrawable.Orientation.LEFT_RIGHT
        )
        progressBackground.cornerRadius = radius.toFloat()
        // Clips from the left, so level/10000 of the width is shown; level 5000 shows the left
        // half.
        val progressDrawable = ClipDrawable(progressBackground, Gravity.LEFT, ClipDrawable.HORIZONTAL)
        // Starts full, so the button stays clickable until the first tick lowers the level.
        progressDrawable.level = 10000
        this.progressDrawable = progressDrawable
        // The background is the bottom layer and the progress layer sits on top.
        val layerList = arrayOf<Drawable>(background, this.progressDrawable!!)
        val layerDrawable = LayerDrawable(layerList)
        val textSize =
            if (data.isBrowseTask) ResUtils.getDimension(R.dimen.text_size_15) else ResUtils.getDimension(
                R.dimen.text_size_18
            )
        textView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        textView?.background = layerDrawable

        // The ad and browse callbacks look the holder up through this reference each time they
        // run.
        val weakRef = WeakReference(this)
        binding?.watchButton?.setOnClickListener {
            onWatchClick(weakRef, itemView, it)
        }

        val colorHex = if (isNight) "#d8d8d8" else "#787878"
        val closeIconColor = Color.parseColor(colorHex)
        val closeIcon =
            DrawableFactory.tintIcon(getActivity(), closeIconColor, R.drawable.welfare_bottom_float_close)
        binding?.closeButton?.setImageDrawable(closeIcon)

        binding?.closeButton?.setOnClickListener {
            onCloseClick(it)
        }

        // Registering routes onCountdownTick here; the matching unregister is in onDestroyView.
        WatchAdvertiseManager.register(this)
        VisibilityWatcher(getContentView(), object : VisibilityWatcher.Listener {
            override fun onVisibilityChanged(visible: Boolean) {
                if (visible) {
                    // 如果进度条满了，这里开始计时，没满的话不开始
                    if (this@WatchAdvertiseFreeChapterDialogViewHolder.progressDrawable?.level == 10000) {
                        startCountdown()
                    }
                } else {
                    // When the view goes out of sight, the timer text is reset.
                    hideTimerText()
                }
            }
        })
    }

    private fun hideTimerText() {
        binding?.watchButton?.let {
            textAnimator.reset(it)
        }
    }

    fun startCountdown() {
        // No animation runs when the timer is disabled.
        if (!isTimerEnabled) return
        binding?.watchButton?.let {
            textAnimator.start(it)
        }
    }

    override fun onDestroyView() {
        WatchAdvertiseManager.unregister(this)
    }

    /**
     * A time of 0 means the countdown has finished, so the bar is filled. Otherwise the level
     * becomes remain minus time: remain 10000 and time 2500 give 7500, a three-quarter bar. With
     * the timer disabled, only the finish fills the bar and the text stays hidden.
     */
    override fun onCountdownTick(time: Long, remain: Long) {
        if (!isTimerEnabled) {
            if (time == 0L) {
                setProgressLevel(10000)
            }
            hideTimerText()
            return
        }

        if (time == 0L) {
            startCountdown()
            setProgressLevel(10000)
        } else {
            hideTimerText()
            setProgressLevel((remain - time).toInt())
        }
    }

    fun setProgressLevel(value: Int) {
        progressDrawable?.level = value
    }

    private fun getActivity(): Activity? {
        return ActivityUtils.findActivity(context)
    }

    /**
     * When the holder is hidden, the event is tracked with show set to true.
     */
    override fun onHidden() {
        showUnlockDialog(true)
    }

    /**
     * Browse tasks send an unlock event and ads send an element-click event; this throws if data
     * is null.
     */
    fun showUnlockDialog(show: Boolean) {
        if (data!!.isBrowseTask) {
            trackUnlock(show)
        } else {
            trackElementClick(show)
        }
    }

    fun trackElementClick(show: Boolean) {
        Tracker.track(
            context, EventCodes.Element.CODE, null, null, null, show, Pair("element_type", elementType)
        )
    }

    /**
     * No event is sent while rootView, context or data is missing.
     */
    private fun trackUnlock(show: Boolean) {
        if (rootView == null) return
        if (context == null) return
        val data = data ?: return
        Tracker.track(
            activity, EventCodes.Unlock.CODE, data.trackingId, chapter, null, show
        )
    }

    /**
     * Returns false for a missing current chapter, an empty bookId or chapterId, or a null
     * argument. bookId is compared ignoring case, so "AB12" matches "ab12", while chapterId must
     * match exactly.
     */
    fun isSameChapter(chapter: ChapterInfo?): Boolean {
        val current = this.chapter
        if (current == null) return false
        val bookId = current.bookId
        if (TextUtils.isEmpty(bookId) || TextUtils.isEmpty(current.chapterId) || chapter == null) {
            return false
        }

        return bookId.equals(chapter.bookId, true) && current.chapterId == chapter.chapterId
    }

    fun setChapter(chapter: ChapterInfo?) {
        this.chapter = chapter
    }

    fun getFragmentActivity(): FragmentActivity {
        return activity
    }

    fun getChapter(): ChapterInfo? {
        return chapter
    }

    /**
     * The dialog is dismissed only when there is no response or it carries no unlockPop; otherwise
     * it stays open.
     */
    fun onUnlockResponse(response: ProtocolData.Response_1037?) {
        if (response?.unlockPop == null) {
            dismissDialog()
        }
    }

    /**
     * Holds the holder weakly but keeps the dialog data itself, so onExecute can still pass it on.
     */
    class UnlockCallback(
        activity: FragmentActivity,
        private val holderRef: WeakReference<WatchAdvertiseFreeChapterDialogViewHolder>,
        private val dialogData: WatchAdDialogData
    ) : BrowseTaskListener(activity) {
        /**
         * The base handling always runs; the response is forwarded only if the holder still
         * exists.
         */
        override fun onSuccess(result: ProtocolData.Response_1037?) {
            super.onSuccess(result)
            val holder = holderRef.get() ?: return
            holder.onUnlockResponse(result)
        }

        /**
         * Asks ChapterUnlockManager to show the unlock flow for the holder's current chapter.
         */
        override fun onExecute(activity: FragmentActivity?) {
            val holder = holderRef.get() ?: return
            ChapterUnlockManager.instance.showUnlock(
                activity, dialogData, true, holder.chapter, null
            )
        }
    }
}
