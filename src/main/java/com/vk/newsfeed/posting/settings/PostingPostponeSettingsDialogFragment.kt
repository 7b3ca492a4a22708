/*
 * Lets the user pick a date and time for postponing a post, then hands the choice back to the
 * target fragment. The starting Date comes from the "date" argument, or is four hours from now if
 * none is given, and is shown in the date and time text views. Tapping either text opens a
 * calendar or radial time picker. Its listener changes a copy of the selected date and keeps it
 * only if it falls between now and 365 days ahead. Save passes the date back through
 * onActivityResult with request code 50, then dismisses the dialog.
 */
package com.vk.newsfeed.posting.settings

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import com.fourmob.datetimepicker.date.CalendarDatePickerDialog
import com.fourmob.datetimepicker.time.RadialTimePickerDialog
import com.vk.core.util.ToastUtils
import sova.x.R
import sova.x.TimeUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class PostingPostponeSettingsDialogFragment : DialogFragment(), View.OnClickListener {
    private var dateText: TextView? = null
    private var timeText: TextView? = null
    @Suppress("unused")
    private var titleText: TextView? = null

    /**
     * Computed once, on first use, then fixed for this fragment instance. For example, first used
     * at 13:20:45 it becomes 17:20:00 of the same calendar, and milliseconds are left as they
     * were.
     */
    private val defaultDate: Date by lazy { TimeUtils.getCalendar().apply {
            add(Calendar.HOUR, 4)
            set(Calendar.SECOND, 0)
        }.time }

    private var selectedDate: Date? = null
        /**
         * Every assignment refreshes both labels. A null value is stored as null but displayed as
         * defaultDate. Before onViewCreated the labels are null, so the setter only stores the
         * value.
         */
        private set(date) {
            field = date
            val displayDate = date ?: defaultDate

            // Date text is shown with its first letter capitalized
            val displayStr = StringBuilder(TimeUtils.formatDate((displayDate.time / 1000L).toInt()))
            displayStr.setCharAt(0, Character.toUpperCase(displayStr[0]))
            dateText?.text = displayStr.toString()
            timeText?.text = timeFormat.format(displayDate)
        }

    /**
     * Starts from the current selection so the time of day is kept, and calendar.set replaces only
     * year, month and day. A rejected date leaves selectedDate unchanged and only shows a toast.
     */
    private val dateSetListener by lazy { CalendarDatePickerDialog.OnDateSetListener { year, monthOfYear, dayOfMonth ->
            val calendar = TimeUtils.getCalendar()
            calendar.time = selectedDate

            calendar.set(year, monthOfYear, dayOfMonth)

            if (isWithinAllowedRange(calendar)) selectedDate = calendar.time
            else ToastUtils.showToast(R.string.invalid_date)
        }
    }

    /**
     * Keeps the selected day and replaces the hour and minute, with seconds zeroed. Picking 09:30
     * on today's date at 10:00 lands before now and is rejected.
     */
    private val timeSetListener by lazy { RadialTimePickerDialog.OnTimeSetListener { hourOfDay, minute ->
            val calendar = TimeUtils.getCalendar()
            calendar.time = selectedDate

            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            calendar.set(Calendar.MINUTE, minute)
            calendar.set(Calendar.SECOND, 0)

            if (isWithinAllowedRange(calendar)) selectedDate = calendar.time
            else Toast.makeText(activity, R.string.invalid_date, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Removes the dialog's title bar before any content view is attached.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = super.onCreateDialog(savedInstanceState).apply { window.requestFeature(Window.FEATURE_NO_TITLE) }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater?.inflate(R.layout.posting_postpone_settings_dialog, container, false) as View

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dateText = view?.findViewById(R.id.posting_postpone_settings_date_text) as TextView?
        dateText?.setOnClickListener(this)

        timeText = view?.findViewById(R.id.posting_postpone_settings_time_text) as TextView?
        timeText?.setOnClickListener(this)

        view?.findViewById<View>(R.id.posting_postpone_settings_cancel_button)?.setOnClickListener(this)
        view?.findViewById<View>(R.id.posting_postpone_settings_save_button)?.setOnClickListener(this)

        // The fallback is assigned explicitly so that the pickers and Save always start from a
        // stored, non-null value.
        selectedDate = arguments.getSerializable("date") as Date?
        if (selectedDate == null) selectedDate = defaultDate
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping view references means later selectedDate assignments only update the field.
        dateText = null
        timeText = null
        titleText = null
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.posting_postpone_settings_date_text -> {
                val today = Calendar.getInstance().apply { time = selectedDate }
                val datePickerDialog = CalendarDatePickerDialog.newInstance(dateSetListener, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))

                val now = Calendar.getInstance()
                // Picker limits are whole days, from today to the same day next year, with
                // arguments in day, month, year order. A time earlier today can still be chosen
                // here and is then rejected by isWithinAllowedRange.
                datePickerDialog.setMinDate(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH), now.get(Calendar.YEAR))
                datePickerDialog.setMaxDate(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH), now.get(Calendar.YEAR) + 1)

                datePickerDialog.setDoneText(getString(R.string.done))
                datePickerDialog.show(fragmentManager, CalendarDatePickerDialog::class.java.name)
            }

            R.id.posting_postpone_settings_time_text -> {
                val today = Calendar.getInstance().apply { time = selectedDate }
                val radialTimePickerDialog = RadialTimePickerDialog.newInstance(timeSetListener, today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE), true)
                radialTimePickerDialog.setDoneText(getString(R.string.done))
                radialTimePickerDialog.show(fragmentManager, RadialTimePickerDialog::class.java.name)
            }

            R.id.posting_postpone_settings_cancel_button -> dismiss()

            R.id.posting_postpone_settings_save_button -> {
                // The Date goes back as a Serializable extra under "date". If there is no target
                // fragment nothing is delivered, but the dialog still closes.
                targetFragment?.onActivityResult(50, Activity.RESULT_OK, Intent().putExtra("date", selectedDate))
                dismiss()
            }
        }
    }

    companion object {
        val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        // Allowed range: from now up to 365 days ahead
        private fun isWithinAllowedRange(calendar: Calendar): Boolean {
            val minMillis = TimeUtils.currentTimeMillis()
            // The upper bound is now plus 365 × 86,400,000 ms. Both ends are inclusive, and "now"
            // is read again on each call.
            val maxMillis = minMillis + TimeUnit.DAYS.toMillis(1) * 365
            return calendar.timeInMillis in minMillis..maxMillis
        }
    }
}
