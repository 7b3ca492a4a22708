package com.vk.attachpicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import sova.x.R;

/**
 * The viewer's button that opens the editor: "Edit" for a photo, "Trim" for a video.
 */
public class EditButton extends TextView {

    public EditButton(Context context) {
        this(context, null);
    }

    public EditButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTrimMode(false);
    }

    public void setTrimMode(boolean trim) {
        setText(trim ? R.string.picker_trim : R.string.picker_edit);
    }
}
