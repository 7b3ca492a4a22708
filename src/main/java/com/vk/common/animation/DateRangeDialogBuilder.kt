/*
 * Builds an AlertDialog that holds a calendar picker and reports the dates the user picked. The
 * setters only store the date range, the preselected dates, the selection mode and the listener,
 * and they return the builder for chaining. create() inflates the layout, installs a custom day
 * cell and a decorator that colours the cells, and starts the picker with the stored values. It
 * then wires the OK button to the listener. setSelectedDates must be called before create(), or
 * create() throws. On the first show, a runnable is posted that makes the calendar visible, and on
 * tablets the dialog width is fixed.
 */
package com.vk.common.animation

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatTextView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.squareup.timessquare.CalendarCellDecorator
import com.squareup.timessquare.CalendarCellView
import com.squareup.timessquare.CalendarPickerView
import com.squareup.timessquare.DayViewAdapter
import com.vk.core.util.Screen
import com.vk.extensions.DensityUtils
import com.vk.extensions.find
import sova.x.R
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date

/**
 * Диалог для выбора даты
 */

class DateRangeDialogBuilder(context: Context) : AlertDialog.Builder(context) {

    private var fromDate: Date? = null
    private var toDate: Date? = null
    /**
     * Holds exactly two entries, from and to, and either may be null; create() needs this list to
     * be set.
     */
    private var selectedDates: List<Date?>? = null
    private var listener: SelectionListener? = null
    private var selectionMode: CalendarPickerView.SelectionMode = CalendarPickerView.SelectionMode.SINGLE

    interface SelectionListener {

        /** Колбек с выбранными датами */
        fun onDatesSelected(dates: List<Date?>)
    }

    /** Устанавливает диапазон дат для календаря */
    fun setDateRange(from: Date?, to: Date?): DateRangeDialogBuilder {
        fromDate = from
        toDate = to
        return this
    }

    /**
     * Always stores a two-element list, even when both dates are null, and that is enough to pass
     * the check in create().
     */
    fun setSelectedDates(from: Date?, to: Date?): DateRangeDialogBuilder {
        selectedDates = ArrayList<Date?>(2).apply {
            add(from)
            add(to)
        }
        return this
    }

    fun setSelectionMode(mode: CalendarPickerView.SelectionMode): DateRangeDialogBuilder {
        selectionMode = mode
        return this
    }

    fun setListener(listener: SelectionListener?): DateRangeDialogBuilder {
        this.listener = listener
        return this
    }

    /**
     * Recolours each day cell based on its flags and on whether the picker currently has that date
     * selected.
     */
    class SelectedDayDecorator(view: CalendarPickerView) : CalendarCellDecorator {

        /**
         * Keeps the picker through a weak reference, so the decorator does not by itself keep the
         * picker reachable.
         */
        private val viewRef: WeakReference<CalendarPickerView> = WeakReference(view)

        override fun decorate(dayView: CalendarCellView, date: Date) {
            val pickerView = viewRef.get()
            val selectedDates = pickerView?.selectedDates
            // A cell counts as selected only while the picker is still reachable and its selected
            // dates contain this cell's date.
            val selected = pickerView != null && selectedDates != null && selectedDates.contains(date)
            val textView = dayView.dayOfMonthTextView
            if (textView != null) {
                // For an unselected cell: selectable today gives accent blue, other selectable
                // days give muted black, unselectable days in the current month give caption gray,
                // and the rest give white. Selected cells always get white text.
                val color = if (!selected) {
                    when {
                        dayView.isSelectable && dayView.isToday -> R.color.accent_blue
                        dayView.isSelectable -> R.color.muted_black
                        dayView.isCurrentMonth -> R.color.caption_gray
                        else -> R.color.white
                    }
                } else R.color.white
                textView.setTypeface(null, if (dayView.isToday) Typeface.BOLD else Typeface.NORMAL)
                // The colour is applied only while the picker and its context can still be
                // reached, so a collected picker leaves the old colour in place.
                viewRef.get()?.context?.let { textView.setTextColor(ContextCompat.getColor(it, color)) }
                // The text view and the cell are enabled only for selectable days.
                textView.isEnabled = dayView.isSelectable
                dayView.setEnabled(dayView.isSelectable)
            }
        }
    }

    class CustomDayViewFactory : DayViewAdapter {

        override fun makeCellView(cell: CalendarCellView) {
            val dayView = AppCompatTextView(cell.context)
            dayView.setTextSize(14f)
            dayView.gravity = Gravity.CENTER
            // Lets the text view take on the cell's pressed, selected and enabled states.
            dayView.isDuplicateParentStateEnabled = true
            cell.addView(dayView)
            // Registering the view here is what lets the decorator find it through
            // dayOfMonthTextView.
            cell.dayOfMonthTextView = dayView
        }
    }

    override fun create(): AlertDialog {
        // Fails fast, because the selection branch below reads selectedDates.
        if (selectedDates == null) {
            throw IllegalStateException("selectedDates == null")
        }
        val view = LayoutInflater.from(context).inflate(R.layout.date_range_picker_dialog, null)
        val calendarView = view.find(R.id.calendar_view) as CalendarPickerView
        calendarView.setCustomDayView(CustomDayViewFactory())
        // The decorator is bound to this same picker, so it reads that picker's live selection.
        calendarView.setDecorators(ArrayList<CalendarCellDecorator>().apply { add(SelectedDayDecorator(calendarView)) })
        // If init returns null, neither the mode nor the preselected dates are applied.
        calendarView.init(fromDate, toDate)?.also {
            it.inMode(selectionMode)
            when (selectionMode) {
                // SINGLE mode preselects only the first entry, the from date; every other mode
                // passes both entries, nulls included.
                CalendarPickerView.SelectionMode.SINGLE -> it.withSelectedDate(selectedDates?.first())
                else -> it.withSelectedDates(selectedDates)
            }
        }
        calendarView.setOnInvalidDateSelectedListener(null)

        setView(view)

        context.resources.apply {
            // Adds 12dp of horizontal padding, converted to pixels for the current density.
            val padding = DensityUtils.dpToPx(this, 12f)
            calendarView.setPadding(padding, 0, padding, 0)
        }

        // On click, sends the picker's current selection to the listener, if one is set, and then
        // dismisses the dialog.
        setPositiveButton(context.resources.getString(R.string.ok).toUpperCase(),
        DialogInterface.OnClickListener { di, _ ->
            listener?.onDatesSelected(calendarView.selectedDates)
            di.dismiss()
        })
        // setView and the positive button must be set before this call so the built dialog
        // includes them.
        val dialog = super.create()
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface) {
                // Posting the runnable defers the visibility change to the view's message queue
                // instead of doing it inside the show callback.
                dialog.findViewById<View>(R.id.calendar_view)?.also { calView ->
                    calView.post(VisibilityRunnable(calView))
                }

                if (Screen.isTablet(context)) {
                    dialog.window.setLayout(DensityUtils.dpToPx(context.resources, 462f), ViewGroup.LayoutParams.MATCH_PARENT)
                }
                // The listener removes itself, so this setup runs only on the first show.
                dialog.setOnShowListener(null)
            }
        })

        return dialog
    }
}
