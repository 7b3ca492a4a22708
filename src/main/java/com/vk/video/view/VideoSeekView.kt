/*
 * Builds and drives the control row under a video: time labels, a seek bar, and buttons for
 * resize, quality, fullscreen and seeking back and forward. bind() sets the row up for one
 * VideoFile, builds the quality menu from the URLs it has and a site quality cap, then shows the
 * current quality. The host then feeds position through setProgress, setTimeLabels and
 * setSecondaryProgress, and gets taps through the listeners it passes in. The lock flag from bind
 * and the seek bar's enabled state together decide what setSeekBarLocked shows or hides. The
 * quality button only opens a menu once dialogController is set.
 */
package com.vk.video.view

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatSeekBar
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.util.Property
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Space
import android.widget.TextView

import com.vk.core.util.ContextUtils
import com.vk.core.util.Screen
import com.vk.extensions.findViewByIdNoClick
import com.vk.video.VideoMenuController

import me.brasavel.appkit.utils.Views

import sova.api.VideoFile
import sova.app.cache.TimeFormatter
import sova.x.R

class VideoSeekView : LinearLayout {
    companion object {
        @JvmStatic
        val rowHeight = Screen.dp(40)
    }

    /**
     * Exposes a drawable's 0–255 alpha as a Property so ObjectAnimator can fade the seek bar thumb
     * in setSeekBarLocked.
     */
    private val thumbAlphaProperty = object : Property<Drawable, Int>(Int::class.java, "thumbAlpha") {
        override fun get(obj: Drawable) = obj.alpha

        override fun set(obj: Drawable, alpha: Int) {
            obj.alpha = alpha
        }
    }

    /**
     * Menu item id to string resource, rebuilt on every bind; LinkedHashMap keeps insertion order,
     * so HLS comes first, then the highest resolution down to the lowest.
     */
    private val qualityOptions = LinkedHashMap<Int, Int>()
    /**
     * Menu item id of the shown quality, passed to the menu; stays -1 until setQualityLabel gets a
     * non-zero text id.
     */
    private var selectedQuality = -1
    /**
     * True only when bind found more than one option and the row is not locked; setQualityLabel
     * reads it when showing the button.
     */
    private var hasQualityOptions = true

    private val currentTimeView: TextView
    private val remainingTimeView: TextView
    private val spacer: Space
    val seekBar: AppCompatSeekBar
    private val resizeButton: ImageView
    private val qualityButton: TextView
    private val fullscreenButton: ImageView
    private val seekBackwardButton: ImageView
    private val seekForwardButton: ImageView
    /**
     * Lock flag from the last bind; while true, setSeekBarLocked leaves the quality and seek
     * buttons as bind set them.
     */
    private var seekLocked = false

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL or Gravity.END
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, rowHeight)

        LayoutInflater.from(context).inflate(R.layout.video_seek_view, this, true)

        isClickable = true

        currentTimeView = findViewByIdNoClick(R.id.time1)
        remainingTimeView = findViewByIdNoClick(R.id.time2)
        spacer = findViewByIdNoClick(R.id.space)
        seekBar = findViewByIdNoClick(R.id.seek_bar)
        resizeButton = findViewByIdNoClick(R.id.resize)
        qualityButton = findViewByIdNoClick(R.id.quality)
        fullscreenButton = findViewByIdNoClick(R.id.fullscreen)
        seekBackwardButton = findViewByIdNoClick(R.id.seek_bwd)
        seekForwardButton = findViewByIdNoClick(R.id.seek_fwd)

        // The tags let one shared click listener tell the buttons apart.
        fullscreenButton.tag = "fullscreen"
        resizeButton.tag = "resize"
        seekBackwardButton.tag = "seek_backward"
        seekForwardButton.tag = "seek_forward"

        // Below API 23 the seek bar gets zero width and weight 1, so it takes whatever width the
        // other children leave.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) seekBar.layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)

        val backwardIcon = ContextCompat.getDrawable(context, R.drawable.ic_backward_10_24)
        backwardIcon?.setColorFilter(ContextCompat.getColor(context, R.color.video_white), PorterDuff.Mode.SRC_IN)
        seekBackwardButton.setImageDrawable(backwardIcon)

        val forwardIcon = ContextCompat.getDrawable(context, R.drawable.ic_forward_10_24)
        forwardIcon?.setColorFilter(ContextCompat.getColor(context, R.color.video_white), PorterDuff.Mode.SRC_IN)
        seekForwardButton.setImageDrawable(forwardIcon)

        qualityButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val activity = ContextUtils.findActivityOrNull(context)!!
                // The tap is ignored unless the host is an AppCompatActivity and a controller has
                // been set.
                if (activity !is AppCompatActivity || dialogController == null) return

                dialogController!!.showQualityMenu(activity, selectedQuality, qualityOptions)
            }
        })
    }

    fun setSeekBarChangeListener(l: SeekBar.OnSeekBarChangeListener) {
        seekBar.setOnSeekBarChangeListener(l)
    }

    /**
     * One listener serves all four buttons; it can tell them apart by the tags set in the
     * constructor.
     */
    fun setButtonsClickListener(l: View.OnClickListener) {
        fullscreenButton.setOnClickListener(l)
        resizeButton.setOnClickListener(l)
        seekBackwardButton.setOnClickListener(l)
        seekForwardButton.setOnClickListener(l)
    }

    var dialogController: VideoMenuController? = null

    fun setResizeButtonImageResource(@DrawableRes imageResId: Int) {
        val resizeIcon = ContextCompat.getDrawable(context, imageResId)
        resizeIcon?.setColorFilter(ContextCompat.getColor(context, R.color.video_white), PorterDuff.Mode.SRC_IN)
        resizeButton.setImageDrawable(resizeIcon)
    }

    /**
     * Only acts on a real change; a disabled button stays visible at 0.39 alpha.
     */
    fun setQualitySelectorEnabled(enabled: Boolean) {
        if (qualityButton.isEnabled != enabled) {
            qualityButton.isEnabled = enabled
            qualityButton.alpha = if (enabled) 1f else 0.39f
        }
    }

    fun bind(fullscreen: Boolean, videoFile: VideoFile, quality: Int, locked: Boolean) {
        seekLocked = locked

        if (videoFile.isLive()) {
            seekBar.visibility = View.INVISIBLE
            currentTimeView.visibility = View.GONE
            remainingTimeView.visibility = View.GONE
        } else {
            // The bar counts duration times 1000, e.g. 90 gives max 90000, and setProgress and
            // setSecondaryProgress work in these units.
            seekBar.max = videoFile.duration * 1000
            seekBar.isEnabled = !locked
            // mutate() keeps this alpha change from reaching other users of the same thumb
            // drawable; alpha 0 hides the thumb while locked.
            seekBar.thumb.mutate().alpha = if (locked) 0 else 255
            seekBar.visibility = View.VISIBLE
            currentTimeView.visibility = View.VISIBLE
            remainingTimeView.visibility = View.VISIBLE
        }

        val fullscreenIcon = ContextCompat.getDrawable(context, if (fullscreen) R.drawable.ic_fullscreen_exit_24 else R.drawable.ic_fullscreen_24)
        fullscreenIcon?.setColorFilter(ContextCompat.getColor(context, R.color.video_white), PorterDuff.Mode.SRC_IN)
        fullscreenButton.setImageDrawable(fullscreenIcon)
        setResizeButtonImageResource(R.drawable.ic_video_fill_24)
        // The seek buttons appear only in fullscreen and when not locked.
        seekBackwardButton.visibility = if (fullscreen && !locked) View.VISIBLE else View.GONE
        seekForwardButton.visibility = if (fullscreen && !locked) View.VISIBLE else View.GONE
        spacer.visibility = if (fullscreen) View.GONE else View.VISIBLE

        qualityOptions.clear()
        // Each rendition is added only if its URL is non-empty and the cap reaches its level, 2
        // for 240 up to 8 for 2160, the same codes setQuality takes. With cap 5 and all URLs, the
        // menu holds HLS (if present), 720, 480, 360 and 240.
        val siteQuality = TimeFormatter.getMaxVideoQuality()
        if (videoFile.hasHls() && !videoFile.isLowQualityOnly()) {
            qualityOptions.put(R.id.video_quality_hls, R.string.video_quality_hls)
        }
        // A low-quality-only video offers neither HLS nor anything above 240.
        if (!videoFile.isLowQualityOnly()) {
            if (!TextUtils.isEmpty(videoFile.url2160) && siteQuality >= 8) {
                qualityOptions.put(R.id.video_quality_2160, R.string.video_quality_2160)
            }
            if (!TextUtils.isEmpty(videoFile.url1440) && siteQuality >= 7) {
                qualityOptions.put(R.id.video_quality_1440, R.string.video_quality_1440)
            }
            if (!TextUtils.isEmpty(videoFile.url1080) && siteQuality >= 6) {
                qualityOptions.put(R.id.video_quality_1080, R.string.video_quality_1080)
            }
            if (!TextUtils.isEmpty(videoFile.url720) && siteQuality >= 5) {
                qualityOptions.put(R.id.video_quality_720, R.string.video_quality_720)
            }
            if (!TextUtils.isEmpty(videoFile.url480) && siteQuality >= 4) {
                qualityOptions.put(R.id.video_quality_480, R.string.video_quality_480)
            }
            if (!TextUtils.isEmpty(videoFile.url360) && siteQuality >= 3) {
                qualityOptions.put(R.id.video_quality_360, R.string.video_quality_360)
            }
        }
        if (!TextUtils.isEmpty(videoFile.url240) && siteQuality >= 2) {
            qualityOptions.put(R.id.video_quality_240, R.string.video_quality_240)
        }

        // A single option leaves nothing to choose, so the button is hidden.
        hasQualityOptions = qualityOptions.size > 1 && !locked
        qualityButton.visibility = if (hasQualityOptions) View.VISIBLE else View.GONE

        setQuality(quality)
        // For an unlocked, non-live video the bar was just enabled above, so this call finds no
        // change and does nothing. It matters for live videos, whose bar may still be disabled
        // from an earlier lock. A locked, non-live video skips it and keeps the state set above.
        if (!locked || videoFile.isLive()) setSeekBarLocked(false, fullscreen)
    }

    fun setProgress(progress: Int) {
        seekBar.progress = progress
    }

    fun setTimeLabels(pos: Int, duration: Int) {
        // The position is clamped to the duration. E.g. pos 70 and duration 60 show 60 elapsed and
        // a remaining time of zero, which has no minus sign.
        val myPos = Math.min(duration, pos)
        currentTimeView.text = TimeFormatter.formatTime(myPos)

        val dur = duration - myPos
        remainingTimeView.text = if (dur == 0) TimeFormatter.formatTime(dur) else "-" + TimeFormatter.formatTime(dur)
    }

    fun setSecondaryProgress(percent: Int) {
        // Scales a 0–100 percent to the bar's range, e.g. 25 with max 90000 gives 22500.
        seekBar.secondaryProgress = Math.round(percent / 100f * seekBar.max)
    }

    /**
     * Builds a sample label from the widest digit in the shape the duration needs, measures it,
     * and gives both labels that width, so the row does not shift as the digits change. E.g. 3599
     * uses the "-DD:DD" shape, and 3600 through 35999 use "-D:DD:DD".
     */
    fun adjustTimeLabelWidth(duration: Int) {
        val bounds = Rect()
        val paint = currentTimeView.paint
        val digitSize = TimeFormatter.getWidestDigit(paint)
        val formatString: String

        // Build the widest possible time label for this duration to size both labels equally
        if (duration < 3600) {
            formatString = "-%d%d:%d%d".format(digitSize, digitSize, digitSize, digitSize)
        } else if (duration < 36000) {
            formatString = "-%d:%d%d:%d%d".format(digitSize, digitSize, digitSize, digitSize, digitSize)
        } else {
            formatString = "-%d%d:%d%d:%d%d".format(digitSize, digitSize, digitSize, digitSize, digitSize, digitSize)
        }

        paint.getTextBounds(formatString, 0, formatString.length, bounds)
        val width = paint.measureText(formatString).toInt()

        val params1 = currentTimeView.layoutParams
        val params2 = remainingTimeView.layoutParams
        params1.width = width
        params2.width = width
        currentTimeView.layoutParams = params1
        remainingTimeView.layoutParams = params2
    }

    /**
     * Text id 0 hides the button but keeps its space. Any other id records the quality and shows
     * the text followed by a dropdown arrow.
     */
    private fun setQualityLabel(@StringRes textId: Int, quality: Int) {
        if (textId == 0) {
            qualityButton.visibility = View.INVISIBLE
        } else {
            selectedQuality = quality

            val label = SpannableStringBuilder(context.getString(textId))
            // The single "F" is only a slot for the ImageSpan, which draws the arrow icon in its
            // place.
            val placeholder = Spannable.Factory.getInstance().newSpannable("F")
            val icon = ContextCompat.getDrawable(context, R.drawable.ic_profile_btn_arrow)
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(context, R.color.video_white), PorterDuff.Mode.SRC_IN)
                // ImageSpan draws the drawable within its bounds, so they must be set. Level 10000
                // is the top of the drawable level range.
                icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
                icon.level = 10000
            }
            placeholder.setSpan(ImageSpan(icon, ImageSpan.ALIGN_BASELINE), 0, 1, 0)
            label.append(" ")
            label.append(placeholder)

            qualityButton.text = label
            qualityButton.visibility = if (hasQualityOptions) View.VISIBLE else View.GONE
        }
    }

    // -1 hides the selector, -2 is automatic (HLS) quality
    fun setQuality(quality: Int) {
        // Codes 2–8 map to 240 through 2160, matching the cap checks in bind. Any other value
        // leaves the label unchanged.
        when (quality) {
            -1 -> setQualityLabel(0, 0)
            -2 -> setQualityLabel(R.string.video_quality_auto, R.id.video_quality_hls)
            2 -> setQualityLabel(R.string.video_quality_240, R.id.video_quality_240)
            3 -> setQualityLabel(R.string.video_quality_360, R.id.video_quality_360)
            4 -> setQualityLabel(R.string.video_quality_480, R.id.video_quality_480)
            5 -> setQualityLabel(R.string.video_quality_720, R.id.video_quality_720)
            6 -> setQualityLabel(R.string.video_quality_1080, R.id.video_quality_1080)
            7 -> setQualityLabel(R.string.video_quality_1440, R.id.video_quality_1440)
            8 -> setQualityLabel(R.string.video_quality_2160, R.id.video_quality_2160)
        }
    }

    /**
     * Acts only when the lock state changes: an enabled bar means it is unlocked, so locking needs
     * isEnabled to be true. Locked controls go INVISIBLE rather than GONE, so the layout does not
     * jump. When bind locked the row, the quality and seek buttons are left alone. The thumb then
     * fades to 0 or 255 over 300 ms.
     */
    fun setSeekBarLocked(locked: Boolean, fullscreen: Boolean) {
        if (seekBar.isEnabled == locked) {
            seekBar.isEnabled = !locked

            val viewVisibility = if (locked) View.INVISIBLE else View.VISIBLE
            if (!seekLocked) {
                Views.setVisibility(qualityButton, if (qualityOptions.size > 1) viewVisibility else View.GONE)
                Views.setVisibility(seekBackwardButton, if (fullscreen) viewVisibility else View.GONE)
                Views.setVisibility(seekForwardButton, if (fullscreen) viewVisibility else View.GONE)
            }
            Views.setVisibility(resizeButton, if (resizeButtonVisible) viewVisibility else View.GONE)
            Views.setVisibility(fullscreenButton, viewVisibility)

            val lockFadeAnim = ObjectAnimator.ofInt(seekBar.thumb.mutate(), thumbAlphaProperty, if (locked) 0 else 255)
            lockFadeAnim.duration = 300
            lockFadeAnim.start()
        }
    }

    /**
     * False until setResizeButtonVisibility is called, so setSeekBarLocked keeps the resize button
     * GONE until then.
     */
    private var resizeButtonVisible = false

    fun setResizeButtonVisibility(visible: Boolean) {
        resizeButtonVisible = visible
        Views.setVisibility(resizeButton, if (visible) View.VISIBLE else View.GONE, false, 0)
    }
}
