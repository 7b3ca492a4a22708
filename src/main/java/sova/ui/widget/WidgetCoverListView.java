/*
 * Shows each item of a WidgetCoverList as a WidgetCoverItemView. onWidgetClick resizes the child
 * set to the item count with setChildCount, then binds each child to the item at the same index;
 * createItemView supplies the child type.
 */
package sova.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import sova.x.Density;
import sova.x.api.widget.Widget;
import sova.x.api.widget.WidgetCoverList;

public final class WidgetCoverListView extends ListWidgetLayout
{
	public WidgetCoverListView(Context context)
	{
		this(context, null);
	}

	private WidgetCoverListView(Context context, @Nullable AttributeSet attrs)
	{
		this(context, null, 0);
	}

	private WidgetCoverListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, 0);

		// Adds 8 dp below the last item.
		setPadding(0, 0, 0, Density.dp(8f));
	}

	@Override
	public final void onWidgetClick(Widget w)
	{
		super.onWidgetClick(w);

		if (w instanceof WidgetCoverList)
		{
			WidgetCoverList list = (WidgetCoverList) w;

			final List<WidgetCoverList.Item> items = list.getItems();
			// The loop below relies on this.items then holding one view per item.
			super.setChildCount(items.size());

			for (int i = 0; i < items.size(); i++)
			{
				((WidgetCoverItemView) this.items.get(i)).bind(items.get(i), i > 0);
			}
		}
	}

	@NonNull
	@Override
	protected final View createItemView(Context context)
	{
		return new WidgetCoverItemView(context);
	}
}
