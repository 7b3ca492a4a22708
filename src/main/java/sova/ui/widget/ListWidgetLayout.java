/*
 * Keeps a list of item views of type V as long as a wanted count. New views come from
 * createItemView, and each view is attached to or detached from getViewHost. Subclasses then bind
 * data to items by index.
 */
package sova.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class ListWidgetLayout<V extends View> extends TitledWidgetView {
    protected final List<V> items = new ArrayList<>();

    public ListWidgetLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract @NonNull V createItemView(Context context);

    // Adds or removes item views until exactly count of them are attached
    protected final void setChildCount(int count) {
        while(count != this.items.size()) {
            V view;
            // Growing appends and shrinking drops the last view, so earlier views survive and are
            // reused. count must not be negative.
            if (count > this.items.size()) {
                view = this.createItemView(this.getContext());
                this.items.add(view);
                this.getViewHost().addView(view);
            } else {
                view = this.items.get(this.items.size() - 1);
                this.items.remove(view);
                this.getViewHost().removeView(view);
            }
        }
    }

    /**
     * Item views go into this view unless a subclass overrides it.
     */
    protected ViewGroup getViewHost() {
        return this;
    }
}
