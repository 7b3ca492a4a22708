// Stand-in for the calendar date picker of the picker library the app bundles under this package (its
// CalendarDatePickerDialog is not served on any registry here; the served datetimepicker library has other
// classes): the framework's date picker in a dialog fragment, limited to the range set by setMinDate (earliest) and
// setMaxDate (latest), with the done button's text set by setDoneText.
package com.fourmob.datetimepicker.date;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class CalendarDatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        /** monthOfYear counts from 0, as in Calendar. */
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year;
    private int month;
    private int day;
    private Calendar min;
    private Calendar max;
    private String doneText;

    /** A picker that starts at the given date (month from 0) and reports the chosen one to the listener. */
    public static CalendarDatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        CalendarDatePickerDialog d = new CalendarDatePickerDialog();
        d.listener = listener;
        d.year = year;
        d.month = monthOfYear;
        d.day = dayOfMonth;
        return d;
    }

    /** The earliest date that can be chosen: day, month (from 0), year. */
    public void setMinDate(int dayOfMonth, int monthOfYear, int year) {
        min = date(dayOfMonth, monthOfYear, year);
    }

    /** The latest date that can be chosen: day, month (from 0), year. */
    public void setMaxDate(int dayOfMonth, int monthOfYear, int year) {
        max = date(dayOfMonth, monthOfYear, year);
        max.set(Calendar.HOUR_OF_DAY, 23);
        max.set(Calendar.MINUTE, 59);
    }

    /** The done button's text. */
    public void setDoneText(String doneText) {
        this.doneText = doneText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                if (listener != null) {
                    listener.onDateSet(y, m, d);
                }
            }
        }, year, month, day);
        if (min != null) {
            dialog.getDatePicker().setMinDate(min.getTimeInMillis());
        }
        if (max != null) {
            dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        }
        if (doneText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, doneText, dialog);
        }
        return dialog;
    }

    private static Calendar date(int dayOfMonth, int monthOfYear, int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, monthOfYear, dayOfMonth);
        return c;
    }
}
