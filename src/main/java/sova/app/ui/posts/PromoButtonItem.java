/*
 * Feed row for a promo button entry. The constructor copies the user id, track code, type and post
 * id into the payload's track data. Each applyLayout then sets the current trackIndex on that data
 * before handing the payload to the holder stored as the view's tag.
 */
package sova.app.ui.posts;

import android.view.View;

import com.vk.dto.newsfeed.entries.PromoButton;
import com.vk.newsfeed.holders.PromoButtonHolder;

import sova.x.NewsEntry;

public final class PromoButtonItem extends FeedItem {

	// Private
	private final NewsEntry entry;

	// Runtime state
	public int trackIndex;

	public PromoButtonItem(NewsEntry entry, final String uid) {
		super(entry);
		this.entry = entry;
		// The entry's payload must be a PromoButton, or this cast throws.
		PromoButton.TrackData data = ((PromoButton) entry.payload).getTrackData();
		data.setUid(uid);
		data.setTrackCode(this.entry.trackCode);
		data.setType(this.entry.type);
		data.setPostId(this.entry.postId);
	}

	@Override
	public final int getViewType() {
		return 1104;
	}

	@Override
	public final int getSpanCount() {
		return 0;
	}

	@Override
	public final String getCategory(int position) {
		return null;
	}

	@Override
	public final void applyLayout(View view, int position) {
		PromoButtonHolder holder = (PromoButtonHolder) view.getTag();
		PromoButton pb = (PromoButton) entry.payload;
		pb.getTrackData().setTrackIndex(trackIndex);
		holder.setItem(pb);
	}

}
