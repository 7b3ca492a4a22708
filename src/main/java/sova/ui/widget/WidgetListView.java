/*
 * Shows a list widget as WidgetListItemView rows: onWidgetClick resizes the row pool to the item
 * list and binds each row in order, ignoring widgets that are not a WidgetList.
 */
package sova.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import java.util.List;

import sova.x.Density;
import sova.x.api.widget.Widget;
import sova.x.api.widget.WidgetList;

public final class WidgetListView extends ListWidgetLayout<WidgetListItemView> {
    public WidgetListView(Context context) {
        this(context, (AttributeSet)null);
    }

    private WidgetListView(Context context, @Nullable AttributeSet attrs) {
        this(context, (AttributeSet)null, 0);
    }

    private WidgetListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, 0);
        this.setPadding(0, 0, 0, Density.dp(8.0F));
    }

    @Override
    public final void onWidgetClick(Widget widget) {
        super.onWidgetClick(widget);
        if (widget instanceof WidgetList) {
            List<WidgetList.Item> listItems = ((WidgetList)widget).getItems();
            // Called first so items has exactly one view per list item before the loop indexes
            // into it.
            super.setChildCount(listItems.size());

            for(int i = 0; i < listItems.size(); ++i) {
                WidgetListItemView view = this.items.get(i);
                WidgetList.Item item = listItems.get(i);
                // Every row but the last gets a separator: three items give separators on rows 0
                // and 1 only.
                boolean showSeparator = i < this.items.size() - 1;
                view.bind(item, showSeparator);
            }
        }
    }

    @Override
    @NonNull
    protected final WidgetListItemView createItemView(Context context) {
        return new WidgetListItemView(context);
    }
}
