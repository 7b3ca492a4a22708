/*
 * A vertical LinearLayout that implements WidgetActionListener, so the title row and the content
 * that subclasses add are stacked top to bottom.
 */
package sova.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class WidgetBaseView extends LinearLayout implements WidgetActionListener {

    public WidgetBaseView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
    }
}
