/*
 * Base class for one row of a post list. A subclass supplies a view type and fills a view in
 * applyLayout. bindView is the entry point for binding: it unwraps an OverlayFrameLayout wrapper,
 * reapplies the stored overlay flag, runs applyLayout on the inner child and then notifies an
 * optional BindListener. Each item also carries an ItemKey built from its type and postId.
 */
package sova.app.ui.posts;

import android.view.View;

import com.vk.newsfeed.OverlayFrameLayout;

import sova.x.NewsEntry;
import sova.media.Media;

public abstract class FeedItem {

	public int postId;
	public String summary;
	public int type;
	public ItemKey layoutKey;
	public int sortOrder;
	public boolean showDivider = true;
	private boolean visible = true;
	private BindListener bindListener = null;

	private boolean overlay = false;

	/**
	 * The key keeps the summary, but ItemKey equality and hashing look only at type and postId.
	 */
	public static ItemKey createKey(final NewsEntry e) {
		return new ItemKey(e.type, e.postId, e.getSummary());
	}

	public abstract int getViewType();

	/** The number of images the row shows side by side (none by default). */
	public int getSpanCount() {
		return 0;
	}

	public String getCategory(int position) {
		return null;
	}

	/** The number of images the row loads (getImageURL gives each one's address). */
	public int getImageCount() {
		return 0;
	}

	public String getImageURL(int position) {
		return null;
	}

	public FeedItem(NewsEntry e) {
		this.postId = e.postId;
		this.type = e.type;
		this.summary = e.getSummary();
		this.layoutKey = createKey(e);
	}

	/**
	 * Items built this way get a key with a null summary.
	 */
	public FeedItem(final int postId, final int type) {
		this.postId = postId;
		this.type = type;
		this.layoutKey = new ItemKey(this.type, this.postId, null);
	}

	public final void setBindListener(final BindListener bindListener) {
		this.bindListener = bindListener;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(final boolean visible) {
		this.visible = visible;
	}

	public abstract void applyLayout(View view, int position);

	public final void bindView(View view, int position) {
		// When the row is wrapped, the overlay flag goes to the wrapper and the item's layout is
		// applied to the wrapper's first child, so subclasses never see the wrapper itself.
		if (view instanceof OverlayFrameLayout) {
			final OverlayFrameLayout fl = (OverlayFrameLayout) view;
			fl.setDrawOverlay(overlay);
			view = fl.getChildAt(0);
		}
		applyLayout(view, position);
		if (bindListener != null) {
			bindListener.onBound();
		}
	}

	public final void applyOverlayAndEven(View view, final boolean overlay, final boolean even) {
		// Stored so that every later bindView sets the same overlay again; the even flag is
		// applied only here and is not kept.
		this.overlay = overlay;
		if (view instanceof OverlayFrameLayout) {
			final OverlayFrameLayout fl = (OverlayFrameLayout) view;
			fl.setDrawOverlay(overlay);
			fl.setEven(even);
			fl.invalidate();
		}
	}


	public Media getMedia() {
		return null;
	}

	public static final class ItemKey {

		public final int type;
		public final int postId;
		public final String summary;


		ItemKey(final int type, final int postId, final String summary) {
			this.type = type;
			this.postId = postId;
			this.summary = summary;
		}

		@Override
		public final int hashCode() {
			// XOR of the two fields; for example, type 2 and postId 7 give 5. This agrees with
			// equals, which compares the same two fields.
			return type ^ postId;
		}

		@Override
		public final boolean equals(final Object obj) {
			if (!(obj instanceof ItemKey)) {
				return false;
			}
			final ItemKey key = (ItemKey) obj;
			return (type == key.type && postId == key.postId);
		}

		@Override
		public final String toString() {
			return type + "_" + postId;
		}
	}

	public interface BindListener {

		void onBound();
	}
}
