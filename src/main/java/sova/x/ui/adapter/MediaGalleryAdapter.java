/*
 * Backs a strip of 100dp square media tiles. setEntries copies a capped slice of gallery entries
 * and, when the source list is short, appends a pinned entry. The last position always gets view
 * type 1, which inflates the open-gallery layout with a MediaEntryHolder; every other position
 * gets a MediaHolder wired to the picker and this adapter. Item ids come from each entry's id.
 */
package sova.x.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.attachpicker.PickerIntents;
import com.vk.attachpicker.adapter.ItemClickAdapter;
import com.vk.attachpicker.holder.MediaHolder;
import com.vk.mediastore.MediaStoreEntry;

import java.util.ArrayList;
import java.util.List;

import sova.x.R;

public final class MediaGalleryAdapter extends ItemClickAdapter<RecyclerView.ViewHolder>
{
	private final Context context;
	private final PickerIntents picker;
	private final int maxItems;

	private boolean selectionEnabled;
	@NonNull
	private final List<MediaStoreEntry> entries;

	/**
	 * Taken from the last entry the first time setEntries sees a short, non-empty list, then
	 * reused on later calls.
	 */
	@Nullable
	private MediaStoreEntry pinnedEntry;

	public MediaGalleryAdapter(final Context context, final PickerIntents picker, int maxItems, boolean selectionEnabled)
	{
		this.context = context;
		this.picker = picker;
		this.maxItems = maxItems;
		this.selectionEnabled = selectionEnabled;

		entries = new ArrayList<>();
		// Stable ids can't be switched on once an observer is registered, so this happens in the
		// constructor.
		setHasStableIds(true);
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
	{
		final int size = me.brasavel.appkit.utils.Dimens.dp(100f);
		final RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(size, size);

		// The last tile opens the full gallery
		if (viewType == 1)
		{
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_picker_gallery_open_layout,
					parent, false);

			view.setLayoutParams(lp);

			return withClickListener(new MediaEntryHolder(view));
		}

		final int spacing = me.brasavel.appkit.utils.Dimens.dp(6f);
		final MediaHolder holder = new MediaHolder(context, picker, this, selectionEnabled, true, spacing);
		holder.itemView.setLayoutParams(lp);

		return withClickListener(holder);
	}

	@Override
	public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
	{
		final MediaStoreEntry entry = entries.get(position);

		if (holder instanceof MediaHolder)
		{
			((MediaHolder) holder).bind(position, entry);
		}
		else if (holder instanceof MediaEntryHolder)
		{
			((MediaEntryHolder) holder).bind(entry);
		}
	}

	@Override
	public final int getItemCount()
	{
		return entries.size();
	}

	@Override
	public final long getItemId(final int position)
	{
		return entries.get(position).id;
	}

	@Override
	public final int getItemViewType(int position)
	{
		// Only the final index is type 1. For example, in a list of 5 only position 4 becomes the
		// open-gallery tile.
		if (entries.size() - 1 == position)
		{
			return 1;
		}

		return 0;
	}

	public final void setEntries(final List<MediaStoreEntry> galleryEntries)
	{
		if (galleryEntries == null)
			return;

		entries.clear();

		// Copying stops once the list exceeds maxItems, so at most maxItems + 1 entries are kept.
		for (final MediaStoreEntry entry : galleryEntries)
		{
			entries.add(entry);
			// Example: with maxItems 3 and 10 source entries, the loop stops after the fourth add,
			// and no pinned tile follows because 10 > 3.
			if(entries.size() > maxItems)
			{
				break;
			}
		}

		// With few entries, an extra tile for opening the gallery is appended
		if(galleryEntries.size() <= maxItems)
		{
			if (pinnedEntry == null && entries.size() > 0)
				pinnedEntry = entries.get(entries.size() - 1);
			if(pinnedEntry != null)
			{
				entries.add(pinnedEntry);
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Moves an entry to the front. List.remove matches by equals; if the entry wasn't present, the
	 * list simply grows by one.
	 */
	public final void promoteEntry(final MediaStoreEntry entry)
	{
		entries.remove(entry);
		entries.add(0, entry);
		notifyDataSetChanged();
	}
}
