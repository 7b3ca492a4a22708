/*
 * Base class for recycler adapters over a paged list. The constructor creates a pager with this
 * adapter as its callback and the given page size, then seeds it with the initial list. Reaching
 * the last item calls the pager again. Subclasses own filling items; the callbacks implemented
 * here clear items, refresh the view and report the loading flag.
 */
package sova.x.ui.adapter;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.views.UsableRecyclerView;

public abstract class ItemListAdapter<H, T extends UsableRecyclerView.ViewHolder> extends UsableRecyclerView.Adapter<T> implements me.brasavel.appkit.b.c.a_2<H>, UsableRecyclerView.Listener
{
	public me.brasavel.appkit.b.c<H> pager;
	protected ArrayList<H> items = new ArrayList<>();
	/**
	 * Returned by q_(); this class never changes it, so subclasses set it themselves.
	 */
	protected boolean loading = false;
	protected UsableRecyclerView recyclerView;

	public ItemListAdapter(final List<H> list, final UsableRecyclerView recyclerView, final int perPage)
	{
		this.pager = new me.brasavel.appkit.b.c<>(this, perPage);
		this.pager.a(list, true);
		this.recyclerView = recyclerView;
	}

	@Override
	public int getItemCount()
	{
		return this.items.size();
	}

	@Override
	public final void j_()
	{
		this.notifyDataSetChanged();
	}

	@Override
	public final void i_()
	{
		// Only the backing list is cleared here; the view is refreshed separately through j_().
		this.items.clear();
	}

	@Override
	public final boolean q_()
	{
		return this.loading;
	}

	@Override
	public final void onScrolledToLastItem()
	{
		this.pager.e();
	}

	@Override
	public final void onScrollStopped()
	{

	}

	@Override
	public final void onScrollStarted()
	{

	}

	@Override
	public final boolean r_()
	{
		return false;
	}
}
