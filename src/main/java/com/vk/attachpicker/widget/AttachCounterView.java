package com.vk.attachpicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import sova.x.R;

/**
 * The picker's attach button with the number of chosen items beside its title (no number while
 * nothing is chosen).
 */
public class AttachCounterView extends FrameLayout {

    private final TextView countView;
    private int count;

    public AttachCounterView(Context context) {
        this(context, null);
    }

    public AttachCounterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttachCounterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.picker_attach_counter, this, true);
        countView = (TextView) findViewById(R.id.tv_counter);
        // not through setCount: a subclass's override would run before the subclass is set up
        countView.setVisibility(View.GONE);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        countView.setText(String.valueOf(count));
        countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
