/*
 * Feed row that only reserves vertical space. applyLayout gives the view full width and the stored
 * height, using FrameLayout or RecyclerView layout params depending on whether the StatsTracker
 * config is enabled.
 */
package sova.app.ui.posts;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import sova.x.NewsEntry;
import sova.x.data.StatsTracker;

public final class SpacerItem extends FeedItem {

	private int height;

	public SpacerItem(NewsEntry entry, int height) {
		super(entry);
		this.height = height;
	}

	/**
	 * Clears showDivider whatever value noDivider has.
	 */
	public SpacerItem(final NewsEntry entry, final int h, final boolean noDivider) {
		this(entry, h);
		showDivider = false;
	}

	@Override
	public final int getViewType() {
		return 17;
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
		boolean fixed = StatsTracker.getInstance().getConfig().isEnabled();
		if (!fixed) {
			view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height));
		}
		else {
			view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
		}
	}

}
