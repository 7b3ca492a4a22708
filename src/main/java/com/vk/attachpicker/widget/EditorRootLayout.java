package com.vk.attachpicker.widget;

import android.content.Context;
import android.util.Property;
import android.widget.FrameLayout;

/**
 * The photo editor's root; its background colour can be animated (BACKGROUND_COLOR) when the
 * editor switches between its dark and light modes.
 */
public class EditorRootLayout extends FrameLayout {

    public static final Property<EditorRootLayout, Integer> BACKGROUND_COLOR = new Property<EditorRootLayout, Integer>(Integer.class, "backgroundColor") {
        @Override
        public Integer get(EditorRootLayout view) {
            return view.backgroundColor;
        }

        @Override
        public void set(EditorRootLayout view, Integer value) {
            view.setBackgroundColor(value);
        }
    };

    private int backgroundColor;

    public EditorRootLayout(Context context) {
        super(context);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(color);
    }
}
