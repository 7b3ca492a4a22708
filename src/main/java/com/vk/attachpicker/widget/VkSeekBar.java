/*
 * Maps the seek bar's integer progress 0..STEPS onto a float 0..1: the constructor installs one
 * internal change listener that divides each progress by STEPS and forwards it to the single
 * OnValueChangedListener, and setValue does the reverse.
 */
package com.vk.attachpicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar over a value from 0 to 1, reported to its listener as the user moves it (and when set).
 */
public class VkSeekBar extends SeekBar {

    public interface OnValueChangedListener {
        void onValueChanged(float value);
    }

    private static final int STEPS = 1000;

    private OnValueChangedListener listener;

    public VkSeekBar(Context context) {
        this(context, null);
    }

    public VkSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(STEPS);
        // Uses super's setter because the overload below takes a different listener type; passing
        // a SeekBar listener to the platform setter would replace this converter.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser flag is ignored, so programmatic setProgress calls are reported
                // too.
                if (listener != null) listener.onValueChanged(progress / (float) STEPS);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setOnSeekBarChangeListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public float getValue() {
        return getProgress() / (float) STEPS;
    }

    public void setValue(float value) {
        // Clamps to 0..1 before scaling, e.g. 0.4567 becomes progress 457 and 1.5 becomes 1000.
        setProgress(Math.round(Math.max(0f, Math.min(1f, value)) * STEPS));
    }
}
