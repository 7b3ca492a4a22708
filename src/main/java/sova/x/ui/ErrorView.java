package sova.x.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import sova.x.R;

/**
 * A load error in place of a list (layout R.layout.error): the error's text and a retry button.
 */
public class ErrorView extends LinearLayout {

    private TextView text;
    private View retry;

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        text = (TextView) findViewById(R.id.error_text);
        retry = findViewById(R.id.error_retry);
    }

    /** Shows the server's message, or the generic error text when it gave none. */
    public void setError(int code, String message) {
        text.setText(TextUtils.isEmpty(message) ? getContext().getString(R.string.error) : message);
    }

    public void setOnRetryListener(View.OnClickListener listener) {
        retry.setOnClickListener(listener);
    }
}
