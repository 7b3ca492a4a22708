/*
 * Inflates its layout and holds the back, title and check views, which the host fills through
 * setters. The check view is shown only while a listener is set, and its selected state and label
 * follow setChecked. currentPagerPosition is only stored for the host to read back; the toolbar
 * never uses it itself.
 */
package com.vk.attachpicker.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import sova.x.R;

/**
 * The viewer's top bar: back, the "n of m" title and the check of the page shown (hidden when the
 * viewer gives no check listener).
 */
public class ViewerToolbar extends FrameLayout {

    private final TextView backView;
    private final TextView titleView;
    private final TextView checkView;
    private int currentPagerPosition;

    public ViewerToolbar(Context context) {
        this(context, null);
    }

    public ViewerToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.picker_viewer_toolbar, this, true);
        backView = (TextView) findViewById(R.id.tv_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        checkView = (TextView) findViewById(R.id.tv_check);
        // Sets the unselected label from the start, so the check is never shown without text.
        setChecked(false);
    }

    public void setOnBackListener(View.OnClickListener listener) {
        backView.setOnClickListener(listener);
    }

    public void setOnCheckListener(@Nullable View.OnClickListener listener) {
        checkView.setOnClickListener(listener);
        // GONE, unlike INVISIBLE, also frees the space the check would take in the bar.
        checkView.setVisibility(listener != null ? View.VISIBLE : View.GONE);
    }

    public void setChecked(boolean checked) {
        checkView.setSelected(checked);
        checkView.setText(checked ? R.string.picker_selected : R.string.picker_select);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setCurrentPagerPosition(int position) {
        // Only stored here, and not used to build the title.
        currentPagerPosition = position;
    }

    public int getCurrentPagerPosition() {
        return currentPagerPosition;
    }
}
