// Stand-in for the radial time picker of the picker library the app bundles under this package (its
// RadialTimePickerDialog is not served on any registry here): the framework's time picker in a dialog fragment,
// with the done button's text set by setDoneText.
package com.fourmob.datetimepicker.time;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

public class RadialTimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private int hour;
    private int minute;
    private boolean is24Hour;
    private String doneText;

    /** A picker that starts at the given time and reports the chosen one to the listener. */
    public static RadialTimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24Hour) {
        RadialTimePickerDialog d = new RadialTimePickerDialog();
        d.listener = listener;
        d.hour = hourOfDay;
        d.minute = minute;
        d.is24Hour = is24Hour;
        return d;
    }

    /** The done button's text. */
    public void setDoneText(String doneText) {
        this.doneText = doneText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int h, int m) {
                if (listener != null) {
                    listener.onTimeSet(h, m);
                }
            }
        }, hour, minute, is24Hour);
        if (doneText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, doneText, dialog);
        }
        return dialog;
    }
}
