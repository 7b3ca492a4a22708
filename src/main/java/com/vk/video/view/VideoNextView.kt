/*
 * Shows a stop control and a progress bar that fills from 0 to 100 over a duration the caller
 * gives. startProgress restarts a single ObjectAnimator from zero, and pauseProgress freezes it
 * where it is.
 */
package com.vk.video.view

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.vk.core.drawable.ProgressDrawable
import com.vk.core.util.Screen
import sova.x.R

class VideoNextView : FrameLayout {

    private val stopView: View
    private val progressBar: ProgressBar
    private val progressDrawable: ProgressDrawable
    private val progressAnimator: ObjectAnimator

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        progressDrawable = ProgressDrawable(false)
        setPadding(0, 0, Screen.dp(12), 0)
        LayoutInflater.from(context).inflate(R.layout.video_next_view, this, true)
        stopView = findViewById<View>(R.id.video_next_stop)
        progressBar = findViewById<ProgressBar >(R.id.video_next_progress)
        progressDrawable.setColors(0x67FFFFFF, 0xFFF2F2F2.toInt())
        progressDrawable.setScale(1.0f)
        progressDrawable.setRounded(false)
        progressDrawable.setReversed(false)
        progressBar.progressDrawable = progressDrawable
        // The animator calls ProgressBar.setProgress from 0 to 100, so progress is a percentage of
        // the duration; for example, 5000 ms advances it by 20 per second.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100)
    }

    fun setStopClickListener(listener: View.OnClickListener, tag: String) {
        stopView.tag = tag
        stopView.setOnClickListener(listener)
    }

    fun startProgress(duration: Long) {
        // Cancelling first makes a repeated call restart from 0 rather than overlap a running
        // animation, and the drawable is reset before the new run.
        progressAnimator.cancel()
        progressDrawable.reset()
        progressAnimator.duration = duration
        progressAnimator.start()
    }

    fun pauseProgress() {
        // Pausing keeps the current progress; startProgress is the only way here to run the
        // animator again, and it starts again from 0.
        progressAnimator.pause()
    }

    companion object
}
