/*
 * A centred vertical column: the title, then three white text buttons in the order replay, like,
 * add. bind fills it from a video file. One click listener serves all three buttons, which it can
 * tell apart by their tag strings.
 */
package com.vk.video.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import sova.api.VideoFile
import sova.x.R

/**
 * Shown when a video ends: replay, like and add-to-my-videos buttons (tags "end_reply", "end_like",
 * "end_add") under the video's title.
 */
class VideoEndView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val titleView = TextView(context)
    /**
     * Property initializers run before the init block below, so the buttons exist by the time it
     * adds them.
     */
    private val replayButton = button(R.string.video_end_replay, "end_reply")
    private val likeButton = button(R.string.video_menu_like, "end_like")
    private val addButton = button(R.string.video_menu_add, "end_add")

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        titleView.setTextColor(Color.WHITE)
        titleView.gravity = Gravity.CENTER
        addView(titleView)
        addView(replayButton)
        addView(likeButton)
        addView(addButton)
    }

    private fun button(text: Int, tag: String) = TextView(context).also {
        it.setTextColor(Color.WHITE)
        it.gravity = Gravity.CENTER
        it.setText(text)
        it.tag = tag
    }

    fun bind(file: VideoFile) {
        titleView.text = file.title
        // The liked state is shown only through the view's selected flag, so bind has to run again
        // after a like changes.
        likeButton.isSelected = file.liked
    }

    fun setAddButtonVisible(visible: Boolean) {
        // GONE frees the button's space, so the centred column closes up instead of leaving a gap.
        addButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setButtonsOnClickListener(listener: View.OnClickListener) {
        // The same listener goes on all three buttons; it must read the clicked view's tag to know
        // which action was meant.
        replayButton.setOnClickListener(listener)
        likeButton.setOnClickListener(listener)
        addButton.setOnClickListener(listener)
    }
}
