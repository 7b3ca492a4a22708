/*
 * A vertical, centred stack of white texts: the error message above a retry label, filled in by
 * the caller through setText and setButtonOnClickListener.
 */
package sova.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import sova.x.R;

/** Over a video that failed: the reason and a retry button (tag "retry"). */
public class VideoErrorView extends LinearLayout {
    private final TextView textView;
    private final TextView retryButton;

    public VideoErrorView(Context context) {
        this(context, null);
    }

    public VideoErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        addView(textView);
        retryButton = new TextView(context);
        retryButton.setTextColor(Color.WHITE);
        retryButton.setText(R.string.retry);
        // The tag lets other code find the button with findViewWithTag.
        retryButton.setTag("retry");
        addView(retryButton);
    }

    /**
     * Takes a string resource id, not the text itself.
     */
    public void setText(int resId) {
        textView.setText(resId);
    }

    /**
     * The listener goes on the retry label only, not the whole view.
     */
    public void setButtonOnClickListener(OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }
}
