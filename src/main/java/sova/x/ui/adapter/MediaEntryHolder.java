/*
 * Holder for a single gallery tile. It finds the image view with id android.R.id.icon, attaches an
 * ImagePostprocessor once when the holder is built, and on each bind loads the entry's uri at
 * ImageSize.BIG.
 */
package sova.x.ui.adapter;

import android.view.View;

import com.vk.imageloader.ImageSize;
import com.vk.imageloader.postprocessor.ImagePostprocessor;
import com.vk.imageloader.view.VKImageView;
import com.vk.mediastore.MediaStoreEntry;

import sova.ui.holder.BaseHolder;

final class MediaEntryHolder extends BaseHolder<MediaStoreEntry>
{
	private VKImageView image;

	MediaEntryHolder(View itemView)
	{
	   super(itemView);

	   this.image = (VKImageView)this.itemView.findViewById(android.R.id.icon);
	   this.image.setPostprocessor(new ImagePostprocessor());
	}

	@Override
	public final void bind(final MediaStoreEntry entry)
	{
		this.image.load(entry.uri, ImageSize.BIG);
	}
}
