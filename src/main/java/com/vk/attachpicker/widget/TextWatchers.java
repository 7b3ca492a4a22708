package com.vk.attachpicker.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;

/**
 * Shared watchers for the picker's text fields.
 */
public final class TextWatchers {

    /**
     * Drops the colour, size and typeface spans that pasted text brings, so the field shows plain
     * text.
     */
    public static final TextWatcher DEFAULT = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            for (Object span : s.getSpans(0, s.length(), MetricAffectingSpan.class)) {
                s.removeSpan(span);
            }
            for (Object span : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
                s.removeSpan(span);
            }
        }
    };

    private TextWatchers() {
    }
}
