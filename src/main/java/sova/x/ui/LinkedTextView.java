package sova.x.ui;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view whose link spans (sova.x.LinkSpan and other clickable spans) open on a tap.
 */
public class LinkedTextView extends TextView {

    public LinkedTextView(Context context) {
        this(context, null);
    }

    public LinkedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Whether a long press on the text may show the text's own options (copy ...); when not, the press goes to the row.
     */
    public void setCanShowMessageOptions(boolean canShow) {
        setLongClickable(canShow);
    }
}
