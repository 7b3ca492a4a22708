/*
 * Vertical panel inflated from a layout that shows a status of progress, failure or success. Each
 * status shows either a spinner or a tinted icon, and every status shows a description text.
 * Cancel and replay buttons pass their clicks to callbacks set by the caller. The inflate step
 * fills the lateinit view fields, so it must run before updateStatus or the listener setters.
 * Every constructor runs it first.
 */
package com.vk.poll.views

import android.content.Context
import android.content.res.ColorStateList
import android.support.v4.widget.ImageViewCompat
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.core.util.AppContextHolder
import com.vk.core.util.Screen
import com.vk.extensions.setGuardedClick
import sova.x.R
import sova.app.utils.L

class PollFilterBottomView : LinearLayout {

    /**
     * Sizes converted from dp to pixels once, when the class loads.
     */
    companion object {
        val iconSize: Int = Screen.dp(56)
        val iconSizeLarge: Int = Screen.dp(62)
        val hiddenTranslation: Float = iconSizeLarge.toFloat()
    }

    enum class Status {
        PROGRESS,
        FAIL,
        SUCCESS,
    }

    private lateinit var cancelButton: View
    private lateinit var replayButton: View
    private lateinit var statusImageView: AppCompatImageView
    private lateinit var progressView: View
    private lateinit var paramsDescription: TextView

    constructor(context: Context) : super(context) {
        orientation = VERTICAL

        inflate(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        orientation = VERTICAL

        inflate(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = VERTICAL

        inflate(context)
    }

    /**
     * Runs in every constructor. Until it runs, any access to the lateinit fields throws.
     */
    private fun inflate(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.poll_filter_bottom_view, this)

        cancelButton = findViewById(R.id.cancelBtn)
        replayButton = findViewById(R.id.replayBtn)
        statusImageView = findViewById(R.id.statusImageView)
        progressView = findViewById(R.id.progress)
        paramsDescription = findViewById(R.id.paramsDescription)
    }



    /**
     * PROGRESS shows only the spinner. FAIL shows a red error icon and the replay button. SUCCESS
     * shows a blue params icon and hides replay. The text is applied in every case.
     */
    fun updateStatus(status: Status, text: String?) {
        if (status == Status.PROGRESS) {
            statusImageView.visibility = View.GONE
            progressView.visibility = View.VISIBLE
            replayButton.visibility = View.GONE
        } else {
            statusImageView.visibility = View.VISIBLE
            progressView.visibility = View.GONE
            replayButton.visibility = if (status == Status.FAIL) View.VISIBLE else View.GONE

            val statusDescription = when (status) {
                Status.FAIL -> R.drawable.ic_error_circle_24 to AppContextHolder.appContext.resources.getColor(R.color.nice_red)
                Status.SUCCESS -> R.drawable.ic_params_24 to AppContextHolder.appContext.resources.getColor(R.color.accent_blue)
                else -> {
                    L.d("Incorrect status $status")
                    R.drawable.ic_error_circle_24 to AppContextHolder.appContext.resources.getColor(R.color.nice_red)
                }
            }

            val iconResId = statusDescription.first
            val tintColor = statusDescription.second

            // The disabled and enabled states get the same color, so the tint stays the same when
            // the view is disabled.
            val states = arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_enabled)
            )
            val colors = intArrayOf(
                    tintColor,
                    tintColor
            )
            ImageViewCompat.setImageTintList(statusImageView, ColorStateList(states, colors))

            statusImageView.setImageResource(iconResId)
        }
        // A null text clears the description.
        paramsDescription.text = text
    }

    /**
     * Registers the callback through setGuardedClick on the inflated button.
     */
    fun setCancelClickListener(onCancel: () -> Unit) {
        cancelButton.setGuardedClick { onCancel() }
    }

    fun setReplayClickListener(onReplay: () -> Unit) {
        replayButton.setGuardedClick { onReplay() }
    }
}
