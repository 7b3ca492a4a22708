/*
 * Row that lays out a fixed number of child holders in a grid, one per column, and binds an array
 * of items across them by index.
 */
package sova.x.ui.holders;

import android.content.Context;
import android.view.ViewGroup;

import sova.x.R;
import sova.ui.holder.BaseHolder;
import sova.ui.widget.GridView;

public abstract class GridHolder<T, H extends BaseHolder<T>> extends BaseHolder<T[]> {

    private Object[] holders;

    public abstract H createHolder(Context context);

    public GridHolder(ViewGroup parent, int columns) {
	super(R.layout.market_grid_view, parent);
	GridView grid = (GridView) itemView;
	grid.setColumns(columns);
	// One child holder per column; the count is set here and does not change later.
	holders = new Object[columns];
	for (int i = 0; i < columns; i++) {
	    H holder = createHolder(itemView.getContext());
	    holders[i] = holder;
	    grid.addView(holder.itemView);
	}
    }

    @Override
    public final void bind(T[] items) {
	// items needs at least one entry per column, and item i goes to holder i; e.g. 3 columns read
	// items[0] to items[2].
	for (int i = 0; i < holders.length; i++) {
	    ((BaseHolder<T>) holders[i]).setItem(items[i]);
	}
    }
}
