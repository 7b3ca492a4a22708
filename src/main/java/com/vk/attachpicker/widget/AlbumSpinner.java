package com.vk.attachpicker.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;

/**
 * The gallery's album chooser in the picker's toolbar (AlbumSpinnerAdapter marks the chosen album).
 */
public class AlbumSpinner extends AppCompatSpinner {
    public AlbumSpinner(Context context) {
        super(context);
    }
}
