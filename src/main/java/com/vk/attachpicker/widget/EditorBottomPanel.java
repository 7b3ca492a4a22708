/*
 * Inflates the two-button layout into itself and keeps the cancel and apply views it finds by id.
 * The click listeners are only forwarded to those views, so the panel has no click logic of its
 * own.
 */
package com.vk.attachpicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import sova.x.R;

/**
 * The bottom bar of the picker's editors: cancel on the left, apply on the right.
 */
public class EditorBottomPanel extends FrameLayout {

    private final View cancelView;
    private final View applyView;

    public EditorBottomPanel(Context context) {
        this(context, null);
    }

    public EditorBottomPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this frame must happen before the lookups below, because findViewById
        // searches only this view's children.
        LayoutInflater.from(context).inflate(R.layout.picker_editor_bottom_panel, this, true);
        cancelView = findViewById(R.id.tv_cancel);
        applyView = findViewById(R.id.tv_apply);
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        cancelView.setOnClickListener(listener);
    }

    public void setOnApplyClickListener(View.OnClickListener listener) {
        applyView.setOnClickListener(listener);
    }
}
