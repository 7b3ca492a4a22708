/*
 * Shows a start-date button and a start-time button wired to a DateTimePickerBinder, which holds
 * the selected moment. The view reads and writes that moment as Unix seconds. Both full
 * constructors inflate the same layout, set up the binder the same way and start one day after the
 * current local time. The context must be an Activity, because it is cast to one and any other
 * type throws.
 */
package com.vk.poll.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.core.network.ServerTimeDiff
import sova.x.R
import sova.x.ui.DateTimePickerBinder

class PollTimePickerView : LinearLayout {

    private val startDateView: TextView
    private val startTimeView: TextView
    private val timeChooser: DateTimePickerBinder

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL

        LayoutInflater.from(context).inflate(R.layout.poll_time_picker_view, this)
        startDateView = findViewById(R.id.btn_start_date)
        startTimeView = findViewById(R.id.btn_start_time)
        val activity = context as Activity
        val startLimitErrorRes = context.getString(R.string.poll_start_limit_error)
        val endLimitErrorRes = context.getString(R.string.poll_end_limit_error)
        // The two limit arguments are 5 minutes and 30 days in milliseconds (300000 and
        // 2592000000). They are passed together with the matching start and end limit error texts.
        timeChooser = DateTimePickerBinder(startDateView, startTimeView, activity, true, 5 * 60 * 1000L, 30 * 24 * 60 * 60 * 1000L, startLimitErrorRes, endLimitErrorRes)
        // Default to one day from now
        timeChooser.setUnixTime(((ServerTimeDiff.getLocalTime() / 1000L).toInt() + 86400))
    }

    /**
     * Repeats the two-argument setup, so any change made to one constructor must be made here as
     * well.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = HORIZONTAL

        LayoutInflater.from(context).inflate(R.layout.poll_time_picker_view, this)
        startDateView = findViewById(R.id.btn_start_date)
        startTimeView = findViewById(R.id.btn_start_time)
        val activity = context as Activity
        val startLimitErrorRes = context.getString(R.string.poll_start_limit_error)
        val endLimitErrorRes = context.getString(R.string.poll_end_limit_error)
        timeChooser = DateTimePickerBinder(startDateView, startTimeView, activity, true, 5 * 60 * 1000L, 30 * 24 * 60 * 60 * 1000L, startLimitErrorRes, endLimitErrorRes)
        // Default to one day from now
        timeChooser.setUnixTime(((ServerTimeDiff.getLocalTime() / 1000L).toInt() + 86400))
    }

    constructor(context: Context) : this(context, null)

    val unixTime: Long
        get() = timeChooser.calendar.timeInMillis / 1000L

    fun setUnitTime(unixTime: Long) {
        // The value is narrowed to Int because the binder's setter takes an Int.
        timeChooser.setUnixTime(unixTime.toInt())
    }

    fun reset() {
        timeChooser.dismissPickers()
    }
}
