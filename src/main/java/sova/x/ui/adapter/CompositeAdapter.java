/*
 * Merges several UsableRecyclerView adapters into one list and answers per-item flag queries by
 * asking whichever child adapter owns the position, using that child's own index.
 */
package sova.x.ui.adapter;

import me.brasavel.appkit.views.UsableRecyclerView;
import sova.x.ui.recyclerview.ItemFlagsProvider;

public class CompositeAdapter extends me.brasavel.appkit.utils.UsableMergeRecyclerAdapter implements ItemFlagsProvider
{
	public CompositeAdapter(final UsableRecyclerView.Adapter... adapters)
	{
		for(UsableRecyclerView.Adapter adapter : adapters)
		{
			addAdapter(adapter);
		}
	}

	@Override
	public int getItemFlags(final int position)
	{
		final UsableRecyclerView.Adapter adapter = this.getUsableAdapterForPosition(position);
		if(adapter instanceof ItemFlagsProvider)
		{
			return ((ItemFlagsProvider)adapter).getItemFlags(getPositionInAdapter(position));
		}
		// Child adapters that don't implement ItemFlagsProvider report 0 for all their items.
		return 0;
	}
}
