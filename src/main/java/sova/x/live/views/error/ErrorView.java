/*
 * Shows a padded, centred column with a message and a button below it. showError sets the text,
 * the button label and the action the button forwards to, and clear drops the action and text. The
 * default style is white text over 60% black (alpha 0x99 is 153 of 255) with the button's own
 * filled background.
 */
package sova.x.live.views.error;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import sova.x.Density;

/**
 * An error line with an optional retry button over a live screen.
 */
public final class ErrorView extends LinearLayout {

    private final TextView textView;
    private final Button button;
    private ErrorActions.ErrorPresenter actions;

    public ErrorView(Context context) {
        this(context, null);
    }

    /**
     * Both constructors end here, so views made in code and inflated views get the same layout and
     * style.
     */
    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = Density.dp(16);
        setPadding(padding, padding, padding, padding);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        button = new Button(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Density.dp(12);
        addView(button, lp);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null before showError or after clear, so a tap then does nothing.
                if (actions != null) {
                    actions.onRetry();
                }
            }
        });
        setStyle(Color.WHITE, Color.argb(0x99, 0, 0, 0), true);
    }

    /** Text colour, background colour, and whether the button has a filled background. */
    public void setStyle(int textColor, int backgroundColor, boolean buttonFilled) {
        textView.setTextColor(textColor);
        button.setTextColor(textColor);
        setBackgroundColor(backgroundColor);
        // Passing false swaps in a transparent background, and a later call with true does not
        // restore the original.
        if (!buttonFilled) {
            button.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /** The button shows only with a text and an action. */
    public void showError(String text, String buttonText, ErrorActions.ErrorPresenter actions) {
        this.actions = actions;
        textView.setText(text);
        button.setText(buttonText);
        // Given "No connection" with an empty label, or a label "Retry" with null actions, the
        // button hides; it shows only with both set.
        button.setVisibility(!TextUtils.isEmpty(buttonText) && actions != null ? VISIBLE : GONE);
    }

    public void clear() {
        actions = null;
        // The button label is kept but hidden.
        textView.setText(null);
        button.setVisibility(GONE);
    }
}
