/*
 * A FrameLayout that hosts the video surface for a PlayerCore and layers a fast-forward hint
 * panel, a watermark image, an optional mute icon and positioned subtitle text views on top of it.
 * It implements PlayerCallback to receive player events and PlayerController so others can drive
 * it. Play events record the event code, are forwarded to playEventListener, and drive subtitle
 * refresh by the current time. Layout size changes and video size changes both lead into
 * updateWaterMarkLayout, which places the watermark from the view and video height-to-width
 * ratios. setPlayer needs the render view that init creates. Subtitles appear only after
 * setSubTitleDownloadUrl and then onSubtitleLoaded with a matching URL.
 */
package com.tormelin.video.player

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.tormelin.R
import com.tormelin.databinding.FastForwardLayoutBinding
import com.tormelin.sdk.liteav.CDTextureRenderView
import com.tormelin.utilfile.view.ViewMarginUtils
import com.tormelin.video.common.StrokeTextView

import drawable.DrawableUtils

import loader.SubtitleLoader

import logging.LogHelper

import player.PlayerCallback
import player.PlayerController
import player.PlayerCore
import player.PlayerEventKeys
import player.PlayerLoader

import resource.ResourceHelper

import subtitle.SubtitleCue
import subtitle.SubtitlePosition
import subtitle.SubtitleTrack

import ui.PlayerGestureListener
import ui.TextStyleUtils

import util.DensityUtils
import util.MainThreadUtils

import java.lang.ref.WeakReference
import java.util.ArrayList

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

class VideoPlayerView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private var gestureListener: PlayerGestureListener.Callback? = null,
    private val keepScreenOn: Boolean = true
) : FrameLayout(context, attrs, defStyleAttr), PlayerController, PlayerCallback {

    /**
     * Two-argument form for XML inflation: defStyleAttr is 0, gestureListener stays null and
     * keepScreenOn stays true.
     */
    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, 0)

    /**
     * Set by setVideoUrl or taken from a new player's url in setPlayer; switchPlayer reloads it
     * into the replacement player.
     */
    private var currentUrl: String = ""
    /**
     * Gate for toggleMute and setMute; both return immediately while this is false.
     */
    private var muteEnabled: Boolean = false
    /**
     * Last size seen by onSizeChanged; it is 0 until the first layout, and updateWaterMarkLayout
     * waits while it is 0.
     */
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Video size is reset to 0 by setPlayer and filled by onVideoSizeChanged; layoutSubtitleView
     * refuses to place text while either value is 0.
     */
    private var videoHeight = 0
    private var videoWidth = 0
    private var player: PlayerCore? = null
    private var textureRenderView: CDTextureRenderView? = null
    private var playEventListener: PlayerController? = null
    private var fastForwardBinding: FastForwardLayoutBinding? = null
    /**
     * Raw event code from the most recent onPlayEvent bundle.
     */
    private var playbackState = 0
    /**
     * Set only by onSubtitleLoaded when the track URL matches subtitleDownloadUrl;
     * setSubTitleDownloadUrl clears it.
     */
    private var subtitleTrack: SubtitleTrack? = null

    /**
     * Extra pixels added to the computed watermark top margin, outside picture-in-picture only.
     */
    var waterMarkAddingMarginTop = 0

    private var subtitleLoader: SubtitleLoader? = null

    private val fastForwardSpeed: Float = 2f
    private var currentSpeed: Float = 1f

    /**
     * One 1200 ms pass from 0 to 1, repeated forever: the first arrow pulses during the first half
     * and the second arrow during the second half. The binding is captured when this lazy value is
     * first built, after init has already set fastForwardBinding. At value 0.25 the first arrow
     * gets pulseAlpha(0.25) ≈ 0.77 and the second stays at 0.2; at 0.75 the two arrows swap.
     */
    val fastForwardAnimator: ValueAnimator by lazy {
        val alphaAnimator = ValueAnimator.ofFloat(0f, 1f)
        alphaAnimator.duration = 1200
        val weakReference = WeakReference(fastForwardBinding)
        alphaAnimator.addUpdateListener { animation ->
            val binding = weakReference.get()
            val animatedValue = animation.animatedValue
            if (animatedValue is Float) {
                if (animatedValue < 0.5f) {
                    val alpha = pulseAlpha(animatedValue)
                    binding?.firstArrow?.alpha = alpha
                } else {
                    binding?.firstArrow?.alpha = 0.2f
                }

                // Negative during the first half, so the second arrow holds 0.2 until the
                // midpoint. After that it runs from 0 to 0.5, the same range the first arrow used.
                val secondFraction = animatedValue - 0.5f
                if (secondFraction > 0) {
                    val secondAlpha = pulseAlpha(secondFraction * 1f)
                    binding?.secondArrow?.alpha = secondAlpha
                } else {
                    binding?.secondArrow?.alpha = 0.2f
                }
            }
        }
        // With infinite repeats the animator keeps running until it is cancelled, which
        // setFastForwardVisible and onDetachedFromWindow do.
        alphaAnimator.repeatCount = ValueAnimator.INFINITE
        alphaAnimator
    }
    /**
     * Built on first use with the gestureListener held at that moment. setGestureListener later
     * pushes a new callback into it, while setGestureCallBack only changes the field.
     */
    val touchListener: PlayerGestureListener by lazy {
        PlayerGestureListener(
            this,
            context,
            gestureListener
        )
    }
    /**
     * Although lazy, it is created during construction, because init calls initWaterMark.
     */
    val waterMarkView: ImageView by lazy { ImageView(context) }
    private val waterMarkEndMargin: Int =
        ResourceHelper.getDimension(R.dimen.dp12).toInt()
    private val waterMarkTopMargin: Int =
        ResourceHelper.getDimensionSize(R.dimen.dp25).toInt()
    /**
     * When false, updateWaterMarkLayout hides a shown watermark and skips all positioning.
     */
    private var needWaterMark: Boolean = true
    /**
     * Holds the URL of the subtitle track currently wanted. onSubtitleLoaded and refreshSubtitle
     * compare against it so that tracks from earlier requests are dropped.
     */
    private var subtitleDownloadUrl: String? = ""
    /**
     * Pool of subtitle views reused by cue index on every refresh; it grows as needed and is never
     * trimmed.
     */
    private val subtitleViews = ArrayList<StrokeTextView>()
    /**
     * The first access adds the icon to this layout at the bottom-start corner with margins and a
     * click handler that toggles mute. Any access, even one that hides it, attaches it.
     */
    val muteIcon: ImageView by lazy {
        val icon = ImageView(this.context)
        val iconSize = ResourceHelper.getDimension(R.dimen.dp25).toInt()
        val iconMargin = ResourceHelper.getDimensionSize(R.dimen.dp7).toInt()
        val layoutParams = LayoutParams(iconSize, iconSize)
        layoutParams.gravity = Gravity.START or Gravity.BOTTOM
        icon.setImageResource(R.mipmap.main_tab_index_unsel_icon)
        addView(icon, layoutParams)
        ViewMarginUtils.setMarginStart(icon, iconMargin)
        ViewMarginUtils.setMarginBottom(icon, iconMargin)
        icon.setOnClickListener {
            toggleMute()
        }
        icon
    }

    /**
     * The render view is added first, at index 0, so the hint panel and watermark added afterwards
     * draw above it. The posted block builds touchListener only when keepScreenOn is true, and
     * turns on keep-screen-on for this view in every case.
     */
    init {
        createTextureRenderView()
        initFastForwardView(context)
        initWaterMark()
        MainThreadUtils.postOnView(this) {
            if (keepScreenOn) {
                touchListener
            }
            setKeepScreenOn(true)
        }
    }

    /**
     * For fractions 0..0.5, as the animator feeds it, the result rises from 0.2 to 1.0; for
     * example 0.25 gives sin(π/4)·0.8+0.2 ≈ 0.77.
     */
    fun pulseAlpha(fraction: Float): Float {
        // 借助正弦函数构造一个周期性的波动，在 0.5 处达到峰值并回到 0.2 左右
        return sin(fraction * PI).toFloat() * 0.8f + 0.2f
    }

    /**
     * Inflates the hint panel without a parent and adds it centred horizontally below a top
     * margin. It sets the coloured tip text and a rounded translucent background, and leaves the
     * panel GONE until setFastForwardVisible shows it.
     */
    fun initFastForwardView(context: Context) {
        val binding = FastForwardLayoutBinding.inflate(LayoutInflater.from(context), null, false)

        fastForwardBinding = binding
        if (fastForwardBinding?.root != null) {
            val layoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.topMargin = ResourceHelper.getDimension(R.dimen.dp90).toInt()
            addView(binding.root, layoutParams)

            fastForwardBinding?.fastForwardTip?.text = TextStyleUtils.buildColoredText(
                context,
                ResourceHelper.getString(R.string.fast_play_toast),
                Color.parseColor("#FD39A3"),
                false,
                true,
                0
            )
            val bgDrawable = DrawableUtils.createRoundRect(
                context,
                Color.parseColor("#b3131313"),
                0,
                0,
                resources.getDimension(R.dimen.dp11).toInt()
            )
            fastForwardBinding?.root?.background = bgDrawable

            fastForwardBinding?.root?.visibility = GONE
        }
    }

    /**
     * Adds the watermark at the top-end corner at a fixed size. It starts INVISIBLE, so it takes
     * part in layout but is not drawn until updateWaterMarkLayout makes it visible.
     */
    fun initWaterMark() {
        val layoutParams = LayoutParams(
            ResourceHelper.getDimension(R.dimen.dp80).toInt(),
            ResourceHelper.getDimensionSize(R.dimen.dp10).toInt()
        )
        layoutParams.gravity = Gravity.END or Gravity.TOP
        layoutParams.topMargin = waterMarkTopMargin
        layoutParams.marginEnd = waterMarkEndMargin

        waterMarkView.setImageResource(R.mipmap.player_watermark)
        waterMarkView.visibility = INVISIBLE
        addView(waterMarkView, layoutParams)
    }

    /**
     * Places the watermark over the picture. In picture-in-picture it is scaled and shifted;
     * otherwise the top margin or end margin is offset by the letterbox gap worked out from the
     * two height-to-width ratios.
     */
    fun updateWaterMarkLayout() {
        if (!needWaterMark) {
            if (waterMarkView.isShown) {
                waterMarkView.visibility = GONE
            }
            return
        }

        // Returns until both a layout size and a video size have been recorded, leaving the
        // watermark as it was.
        if (viewWidth == 0 || videoHeight == 0) {
            return
        }

        val viewHWRatio = measuredHeight * 1f / measuredWidth
        val videoHWRatio = videoHeight * 1f / videoWidth
        val layoutParams = waterMarkView.layoutParams as? MarginLayoutParams
        // Captured so that requestLayout runs only when the top margin actually changes.
        val oldTopMargin = layoutParams?.topMargin ?: 0

        // Picture-in-picture: the scale equals the view width divided by the screen width. Scaling
        // is about the view centre, so it pulls the right edge inwards, and translationX pushes it
        // back out. Example: a 540 px view on a 1080 px screen gives scale 0.5 and a shift of 0.25
        // of the watermark width. This branch returns early, skipping waterMarkAddingMarginTop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val activity = context as? Activity
            if (activity?.isInPictureInPictureMode == true) {
                val screenRatio =
                    viewWidth * 1f / context.resources.displayMetrics.widthPixels
                waterMarkView.translationX =
                    (waterMarkView.measuredWidth) * (1 - screenRatio) * 0.5f
                ViewMarginUtils.setMarginTop(waterMarkView, ResourceHelper.getDimension(R.dimen.dp10).toInt())
                setWaterMarkScale(screenRatio)
                return
            }
        }

        // Undoes any picture-in-picture shift and scale before the normal placement.
        waterMarkView.translationX = 0f
        var topMargin = 0
        setWaterMarkScale(1f)
        // Worked example: measured 1080x1920 gives viewHWRatio ≈ 1.78, and a 1280x720 video gives
        // videoHWRatio 0.5625. The top margin becomes waterMarkTopMargin + (1.78 - 0.5625) * 0.5 *
        // 1080 ≈ waterMarkTopMargin + 657.
        if (viewHWRatio > videoHWRatio) {  // 视频高度不是最高的，需要调整给出上下的位置
            topMargin =
                (waterMarkTopMargin + (viewHWRatio - videoHWRatio) * 0.5 * measuredWidth).toInt()
            ViewMarginUtils.setMarginEnd(waterMarkView, waterMarkEndMargin)
            waterMarkView.visibility = VISIBLE
        } else {
            // The video is relatively taller than the view. In a portrait-shaped view the end
            // margin grows by half the ratio gap times the width: a 1080x1920 view (1.78) with a
            // 720x1440 video (2.0) adds about 120 px. Otherwise the end margin becomes half the
            // view width.
            if (viewHWRatio > 1) { // 非横屏的画面
                val horizontalPadding =
                    (videoHWRatio - viewHWRatio) * 0.5 * measuredWidth
                ViewMarginUtils.setMarginEnd(waterMarkView, (horizontalPadding + waterMarkEndMargin).toInt())
            } else {
                ViewMarginUtils.setMarginEnd(waterMarkView, measuredWidth / 2)
            }
            waterMarkView.visibility = VISIBLE
        }
        // In the else branch topMargin stays 0, so only waterMarkAddingMarginTop applies there.
        ViewMarginUtils.setMarginTop(waterMarkView, topMargin + waterMarkAddingMarginTop)
        val newTopMargin =
            (waterMarkView.layoutParams as? MarginLayoutParams)?.topMargin ?: 0
        if (oldTopMargin != newTopMargin) {
            waterMarkView.requestLayout()
        }
    }

    /**
     * 设置水印倍率
     */
    fun setWaterMarkScale(scaleRatio: Float){
        // Scales about the view's pivot; picture-in-picture passes the screen fraction and normal
        // layout passes 1.
        waterMarkView.scaleX = scaleRatio
        waterMarkView.scaleY = scaleRatio
    }

    fun getPlayer(): PlayerCore? {
        return player
    }

    fun getCurrentUrl(): String {
        return currentUrl
    }

    fun isMuteEnabled(): Boolean {
        return muteEnabled
    }

    fun getGestureListener(): PlayerGestureListener.Callback? {
        return gestureListener
    }

    /**
     * The cast holds because initWaterMark gave the view FrameLayout.LayoutParams, which extend
     * MarginLayoutParams.
     */
    fun getWaterMarkTopMargin(): Int {
        return (waterMarkView.layoutParams as MarginLayoutParams).topMargin
    }

    fun getCurrentSpeed(): Float {
        return currentSpeed
    }

    fun getPlayEventListener(): PlayerController? {
        return playEventListener
    }

    fun isNeedWaterMark(): Boolean {
        return needWaterMark
    }

    fun getPlaybackState(): Int {
        return playbackState
    }

    fun getFastForwardSpeed(): Float {
        return fastForwardSpeed
    }

    fun getSubtitleLoader(): SubtitleLoader? {
        return subtitleLoader
    }

    fun isKeepScreenOn(): Boolean {
        return keepScreenOn
    }

    /**
     * Recomputes the watermark only on a real size change; repeated layouts at the same size do
     * nothing.
     */
    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (viewWidth != w || viewHeight != h) {
            viewWidth = w
            viewHeight = h
            updateWaterMarkLayout()
        }
    }

    /**
     * False with no player, with no render view, or while the player does not report prepared.
     */
    fun isPlayerPrepared(): Boolean {
        if (textureRenderView == null || player?.prepared != true) {
            return false
        }
        return true
    }

    /**
     * Each call swaps in a new surface at index 0, filling the view, so a bound player has to be
     * given the new instance through setRenderView, as attachRenderView and setPlayer do.
     */
    fun createTextureRenderView() {
        textureRenderView?.let {
            removeView(it)
        }
        CDTextureRenderView(context).also {
            textureRenderView = it
            addView(it, 0, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    fun clearPlayer() {
        player = null
    }

    /**
     * Does nothing without a player. Inside run, setRenderView is called on the player, with the
     * surface that was just created.
     */
    fun attachRenderView() {
        player?.run {
            createTextureRenderView()
            setRenderView(textureRenderView!!)
        }
    }

    /**
     * On the main thread, loads the current URL into the replacement player with an empty
     * surface-factory string. It then creates a new surface before setPlayer, which throws if no
     * render view exists.
     */
    fun switchPlayer(player: PlayerCore) {
        MainThreadUtils.runOnMainThread {
            PlayerLoader.load(player, "", currentUrl)
            createTextureRenderView()
            setPlayer(player)
        }
    }

    override fun onPrepared() {
        playEventListener?.onPrepared()
    }

    override fun onBufferingUpdate(percent: Int) {
    }

    override fun onRenderingStart() {
    }

    override fun preload(strUrl: String, index: Int) {
        player?.preload(strUrl, index)
    }

    /**
     * A null bundle is ignored. Otherwise the event code is stored, the bundle is passed on, and
     * the reported current time selects which subtitle cues are shown.
     */
    override fun onPlayEvent(bundle: Bundle?) {
        bundle ?: return
        val event = bundle.getInt(PlayerEventKeys.EVENT)
        val extra = bundle.getInt(PlayerEventKeys.EXTRA)
        val currentTime = bundle.getInt(PlayerEventKeys.CURRENT_TIME)
        val total = bundle.getInt(PlayerEventKeys.TOTAL)
        playbackState = event
        playEventListener?.onPlayEvent(bundle)
        refreshSubtitle(currentTime.toLong())
    }

    override fun onCompletion() {
        playEventListener?.onCompletion()
    }

    override fun onLoadingStart() {
    }

    override fun onLoadingEnd() {
    }

    override fun onSeekComplete() {
    }

    override fun startPlay(surfaceFactory: String?, strUrl: String?) {
        loadAndPlay(surfaceFactory, strUrl, true)
    }

    override fun isMute(): Boolean {
        return player?.mute ?: false
    }

    override fun getVideoHeight(): Int {
        return if (player == null) 0 else videoHeight
    }

    /**
     * Loads through PlayerLoader only when a player is bound; without one the call has no effect.
     */
    override fun loadAndPlay(surfaceFactory: String?, strUrl: String?, autoPlay: Boolean) {
        player?.run {
            PlayerLoader.load(this, surfaceFactory, strUrl)
        }
    }

    /**
     * The parameters come height first, then width. The watermark is recomputed only when the size
     * changes, but the listener is told on every call.
     */
    override fun onVideoSizeChanged(pixelRatio: Float, videoHeight: Int, videoWidth: Int) {
        if (videoWidth != this.videoWidth || videoHeight != this.videoHeight) {
            this.videoWidth = videoWidth
            this.videoHeight = videoHeight
            updateWaterMarkLayout()
        }
        playEventListener?.onVideoSizeChanged(pixelRatio, videoHeight, videoWidth)
    }

    /**
     * Shows cues only when the loaded track belongs to the URL currently requested; an empty or
     * different URL leaves the existing views untouched.
     */
    fun refreshSubtitle(currentTime: Long) {
        val downloadUrl = subtitleTrack?.downloadUrl
        if (downloadUrl.isNullOrEmpty() || downloadUrl != subtitleDownloadUrl) {
            return
        }

        showSubtitlesAt(currentTime)
    }

    override fun getVideoWidth(): Int {
        return if (player == null) 0 else videoWidth
    }

    override fun setRate(f: Float) {
        currentSpeed = f
    }

    override fun setIsLoop(isLoop: Boolean) {
    }

    override fun setStartTime(f: Float) {
    }

    override fun isPlaying(): Boolean {
        return false
    }

    fun setAutoPlay(autoPlay: Boolean) {
    }

    override fun play() {
    }

    override fun pause() {
    }

    override fun stop(autoPlay: Boolean) {
    }

    /**
     * Detaches the render view from its parent and drops the player reference; the field keeps the
     * detached surface until createTextureRenderView replaces it.
     */
    override fun release() {
        textureRenderView?.parent?.run {
            (this as? ViewGroup)?.removeView(textureRenderView)
        }
        clearPlayer()
    }

    /**
     * Cancelling first makes each show restart from the first arrow, and hiding leaves the
     * animator stopped.
     */
    fun setFastForwardVisible(show: Boolean) {
        if (fastForwardBinding?.root == null) return
        fastForwardAnimator.cancel()

        if (show) {
            fastForwardBinding?.root?.visibility = View.VISIBLE
            fastForwardAnimator.start()
        } else {
            fastForwardBinding?.root?.visibility = View.GONE
        }
    }

    // The repeating animator runs only while the panel shows and the view is attached.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (fastForwardBinding?.root?.visibility == View.VISIBLE) fastForwardAnimator.start()
    }

    override fun onDetachedFromWindow() {
        // Stops the endless animator before detaching, so it does not keep running while off
        // screen.
        if (fastForwardBinding?.root?.visibility == View.VISIBLE) fastForwardAnimator.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Reads the player's real mute state through isMute. With no player that state is false, so
     * the call sets mute on, which only changes the icon.
     */
    fun toggleMute() {
        if (!muteEnabled) {
            return
        }
        if (isMute()) {
            setMute(false)
        } else {
            setMute(true)
        }
    }

    /**
     * The icon changes even when no player is bound; the player's mute flag is set only if one
     * exists.
     */
    fun setMute(mute: Boolean) {
        if (!muteEnabled) {
            return
        }
        if (mute) {
            muteIcon.setImageResource(R.mipmap.video_mute_icon)
            player?.mute = true
        } else {
            muteIcon.setImageResource(R.mipmap.video_un_mute_icon)
            player?.mute = false
        }
    }

    /**
     * Reading muteIcon here adds the icon to the layout if it was not there yet.
     */
    fun setMuteShow(showMuteIcon: Boolean) {
        muteIcon.visibility = if (showMuteIcon) View.VISIBLE else View.GONE
    }

    /**
     * Assigns the URL to the player and mirrors it in currentUrl; with no player nothing is
     * recorded.
     */
    fun setVideoUrl(strUrl: String, subtitleUrl: String?, autoPlay: Boolean = true, startTime: Int = 0) {
        player?.run {
            url = strUrl
            this@VideoPlayerView.currentUrl = strUrl
        }
    }

    /**
     * When enabled, the icon is added but left INVISIBLE until setMuteShow(true); when disabled it
     * is GONE.
     */
    fun setEnableMute(show: Boolean) {
        muteEnabled = show
        if (muteEnabled) {
            muteIcon
        }
        muteIcon.visibility = if (muteEnabled) View.INVISIBLE else View.GONE
    }

    fun setGestureCallBack(gestureListener: PlayerGestureListener.Callback?) {
        this.gestureListener = gestureListener
    }

    fun setGestureListener(gestureListener: PlayerGestureListener.Callback?) {
        this.gestureListener = gestureListener
        touchListener.callback = this.gestureListener
    }

    /**
     * Passing true removes all touch handling from this view; passing false installs the lazily
     * built touchListener.
     */
    fun setGestureListenerDisAble(disable: Boolean) {
        setOnTouchListener(
            if (disable) {
                null
            } else {
                touchListener
            }
        )
    }

    fun setMCurrentSpeed(speed: Float) {
        currentSpeed = speed
    }

    fun setMOnPlayEventChangedListener(playEventListener: PlayerController?) {
        this.playEventListener = playEventListener
    }

    fun setNeedWaterMark(show: Boolean) {
        needWaterMark = show
    }

    /**
     * Throws if no render view exists. It binds the surface and this callback, then resets the
     * video size so the watermark and subtitles wait for the next onVideoSizeChanged. A player
     * with an empty url keeps the previous currentUrl.
     */
    fun setPlayer(player: PlayerCore?) {
        val renderView = textureRenderView ?: throw IllegalArgumentException("无渲染器")
        this.player = player
        player?.setRenderView(renderView)
        this.player?.callback = this
        videoWidth = 0
        videoHeight = 0
        val playUrl = player?.url
        if (!playUrl.isNullOrEmpty()) {
            currentUrl = playUrl
        }
    }

    /**
     * Records the wanted URL, drops the old track and clears its views before asking the loader.
     * Only a track whose downloadUrl equals this URL is accepted later.
     */
    fun setSubTitleDownloadUrl(url: String?) {
        subtitleDownloadUrl = url
        subtitleTrack = null
        clearSubtitleViews()
        subtitleLoader?.load(url)
    }

    fun setSubtitleLoad(subtitleLoader: SubtitleLoader?) {
        this.subtitleLoader = subtitleLoader
    }

    /**
     * A track from an older request, or one with an empty URL, is ignored. On a match, the old
     * views are cleared and the next play event draws fresh ones.
     */
    fun onSubtitleLoaded(track: SubtitleTrack?) {
        val downloadUrl = track?.downloadUrl
        if (!TextUtils.isEmpty(downloadUrl) && downloadUrl == subtitleDownloadUrl) {
            subtitleTrack = track
            clearSubtitleViews()
        }
    }

    /**
     * Needs a default position on the track even when cues carry their own. All views are cleared,
     * then each active cue i reuses pool view i; two active cues use views 0 and 1.
     */
    fun showSubtitlesAt(currentTime: Long) {
        val track = subtitleTrack ?: return
        if (track.defaultStyle.position == null) return
        val timeline = track.cues
        val currentNodes = timeline.filter { it.isShownAt(currentTime) }
        clearSubtitleViews()

        if (currentNodes.isNotEmpty()) {
            for (i in currentNodes.indices) {
                val node = currentNodes[i]
                showSubtitleView(i, node)
            }
        }
    }

    /**
     * Detaches and hides every pooled view but keeps it in the pool for reuse.
     */
    fun clearSubtitleViews() {
        for (i in subtitleViews.indices) {
            val textView = subtitleViews[i]
            val parent = textView.parent
            if (parent is ViewGroup) {
                parent.removeView(textView)
            }
            textView.visibility = GONE
        }
    }

    /**
     * Indices arrive in order from 0, so a missing index always equals the pool size and the new
     * view is appended at that index. A creation failure is logged and that cue is skipped.
     */
    fun showSubtitleView(index: Int, node: SubtitleCue) {
        var textView = subtitleViews.getOrNull(index)
        try {
            if (textView == null) {
                textView = createSubtitleView()
                subtitleViews.add(textView)
            }
        } catch (e: Exception) {
            LogHelper.logException(e)
            return
        }

        applySubtitleStyle(textView, node)
    }

    /**
     * The cue's style falls back to the track default, and its position to the default position;
     * with neither, the view is styled no further. A missing or unparsable colour becomes white.
     * Font size is at least 1 and shrinks with the view width: fontSize 16 on a 540 px view and a
     * 1080 px screen gives 8 sp. Alignment values other than 0–2 keep the pooled view's earlier
     * gravity.
     */
    fun applySubtitleStyle(textView: StrokeTextView?, timelineNode: SubtitleCue) {
        if (textView != null && subtitleTrack != null) {
            val cueStyle =
                subtitleTrack!!.styles[timelineNode.styleKey] ?: subtitleTrack!!.defaultStyle
            val position = timelineNode.position ?: subtitleTrack!!.defaultStyle.position ?: return
            val styleColor = cueStyle.color
            val textColor = if (!styleColor.isNullOrEmpty()) {
                try {
                    Color.parseColor(styleColor)
                } catch (e: Exception) {
                    LogHelper.logException(e)
                    Color.parseColor("#FFFFFF")
                }
            } else {
                Color.parseColor("#FFFFFF")
            }

            textView.setTextColor(textColor)
            var textSize: Float = Math.max(cueStyle.fontSize, 1).toFloat()
            val screenWidth = context.resources.displayMetrics.widthPixels
            if (screenWidth > 0) {
                val ratio = getMeasuredWidth() * 1.0f / screenWidth
                if (ratio > 0.0f && ratio < 1.0f) {
                    textSize *= ratio
                }
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            val outline = cueStyle.stroke
            if (outline != null) {
                try {
                    textView.setStrokeColor(Color.parseColor(outline.first))
                    textView.setStrokeWidth(DensityUtils.dpToPx(outline.second.toFloat()))
                } catch (e: Exception) {
                    LogHelper.logException(e)
                    textView.setStrokeWidth(0)
                }
            } else {
                textView.setStrokeWidth(0)
            }

            if (cueStyle.bold && cueStyle.italic) {
                textView.setTypeface(null, Typeface.BOLD_ITALIC)
            } else if (cueStyle.italic) {
                textView.setTypeface(null, Typeface.ITALIC)
            } else if (cueStyle.bold) {
                textView.setTypeface(null, Typeface.BOLD)
            } else {
                textView.setTypeface(null, Typeface.NORMAL)
            }

            when (cueStyle.alignment) {
                0 -> textView.gravity = Gravity.CENTER_HORIZONTAL
                1 -> textView.gravity = Gravity.START
                2 -> textView.gravity = Gravity.END
            }

            // addView runs only after a successful layout. It cannot meet a view that still has a
            // parent, because showSubtitlesAt cleared every pooled view first.
            val canLayout = layoutSubtitleView(textView, position)
            if (canLayout) {
                textView.setText(timelineNode.text)
                textView.visibility = VISIBLE
                addView(textView)
            }

        } else {
            this.clearSubtitleViews()
        }
    }

    /**
     * Inside a FrameLayout subclass these are FrameLayout.LayoutParams, so the margin cast in
     * layoutSubtitleView succeeds.
     */
    fun createSubtitleView() =
        StrokeTextView(context).also {
            it.layoutParams =
                LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

    /**
     * Maps cue coordinates onto the area the video fills inside the view. Example: a 1080x1920
     * view with a 1280x720 video gives verticalPadding ≈ 656, subtitleWidth 1080 and
     * subtitleHeight 608. A cue at left 60, right 660, top 1000 then gets width 900, left margin
     * 90 and top margin 475+656 = 1131. Returns false when input is missing or the video size is
     * unknown.
     */
    fun layoutSubtitleView(textView: TextView?, position: SubtitlePosition?): Boolean {
        var horizontalPadding = 0
        if (textView != null && position != null && videoWidth != 0 && videoHeight != 0) {
            val viewHeight = getMeasuredHeight().toFloat()
            val viewWidth = getMeasuredWidth().toFloat()
            val viewHWRatio = viewHeight / viewWidth
            val videoHWRatio = videoHeight.toFloat() / videoWidth
            val verticalPadding: Int
            if (viewHWRatio > videoHWRatio) {
                verticalPadding = ((viewHWRatio - videoHWRatio) * 0.5 * viewWidth).roundToInt()
            } else {
                horizontalPadding = ((videoHWRatio - viewHWRatio) * 0.5 * viewWidth).roundToInt()
                verticalPadding = 0
            }
            val subtitleWidth =
                if (viewHWRatio > videoHWRatio) viewWidth.toInt() else (viewWidth - horizontalPadding * 2).roundToInt()
            // 字幕坐标以 720x1280 的画面为基准
            val layoutLeft = position.left / 720f * subtitleWidth
            val layoutRight = position.right / 720f * subtitleWidth
            val subtitleHeight =
                if (viewHWRatio > videoHWRatio) viewHeight.toInt() - verticalPadding * 2 else viewHeight.roundToInt()
            val layoutTop = position.top / 1280f * subtitleHeight
            val params = textView.layoutParams
            // Width comes from the rounded right edge minus the rounded left edge; height wraps
            // the text.
            params.width = layoutRight.roundToInt() - layoutLeft.roundToInt()
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            val marginParams = params as? MarginLayoutParams
            if (marginParams != null) {
                marginParams.leftMargin = layoutLeft.roundToInt() + horizontalPadding
                marginParams.topMargin = layoutTop.roundToInt() + verticalPadding
            }
            return true
        } else {
            return false
        }
    }
}
