package sova.x.ui.recyclerview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Decoration of a sectioned list: a divider line of the given height and colour under each row,
 * inset by setPaddings' left and right. What the adapter (the provider) tells changes it: a
 * full-width row (FullWidthChecker) or a full-span row (ItemInfoProvider) gets a plain gap of
 * spacing and no line, a section's last row (SectionProvider: the next row has another section
 * title) gets the gap instead of the line. Without a provider every row but the last is divided.
 */
public class RecyclerDecoration extends RecyclerView.ItemDecoration {

	/** What an adapter can tell the decoration; one of the kinds below. */
	public interface Provider {
	}

	/**
	 * What a sectioned adapter tells about its rows (each method has a neutral default); its row
	 * flags are its section types unless it tells them itself.
	 */
	public interface SectionProvider extends Provider, ItemFlagsProvider {
		@Override
		default int getItemFlags(int position) {
			return getSectionType(position);
		}

		/** The title of the section the position belongs to. */
		default CharSequence getHeaderTitle(int position) {
			return null;
		}

		/** True for a row of a section's last line when more sections follow. */
		default boolean needsLoadMore(int position) {
			return false;
		}

		/** Extra rows shown after the row at position. */
		default int getExtraItemCount(int position) {
			return 0;
		}

		/** The title of the section of the item at index (list position pos). */
		default String getSectionTitle(int index, int pos) {
			return null;
		}

		/** The row's kind (flags as ItemFlagsProvider's). */
		default int getSectionType(int index) {
			return 0;
		}

		/** The row takes the whole line. */
		default boolean isFullSpan(int index) {
			return false;
		}

		/** The columns the row takes. */
		default int getSpanSize(int index) {
			return 1;
		}
	}

	/** Rows that take the whole line and their width in columns. */
	public interface ItemInfoProvider extends Provider {
		boolean isFullSpan(int position);

		int getSpanSize(int position);
	}

	/** Rows that take the list's whole width (no divider line under them). */
	public interface FullWidthChecker extends Provider {
		boolean isFullWidthItem(int position);
	}

	private final Provider provider;
	private final int height;
	private final int spacing;
	private final Paint paint = new Paint();
	private int leftPadding;
	private int rightPadding;

	public RecyclerDecoration(Provider provider, int height, int color, int spacing) {
		this.provider = provider;
		this.height = height;
		this.spacing = spacing;
		paint.setColor(color);
	}

	/** Insets the divider line from the list's left and right edges. */
	public RecyclerDecoration setPaddings(int left, int right) {
		leftPadding = left;
		rightPadding = right;
		return this;
	}

	public int getLeftPadding() {
		return leftPadding;
	}

	public int getRightPadding() {
		return rightPadding;
	}

	/** Whether a line goes under the row at position (else a gap of spacing). */
	private boolean isDivided(int position, int count) {
		if (position < 0 || position >= count - 1) return false;
		if (provider instanceof FullWidthChecker) {
			return !((FullWidthChecker) provider).isFullWidthItem(position);
		}
		if (provider instanceof ItemInfoProvider) {
			return !((ItemInfoProvider) provider).isFullSpan(position);
		}
		if (provider instanceof SectionProvider) {
			CharSequence title = ((SectionProvider) provider).getHeaderTitle(position);
			CharSequence next = ((SectionProvider) provider).getHeaderTitle(position + 1);
			return title == null ? next == null : title.equals(next);
		}
		return true;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		int count = parent.getAdapter() != null ? parent.getAdapter().getItemCount() : 0;
		if (position < 0 || position >= count - 1) {
			outRect.set(0, 0, 0, 0);
			return;
		}
		outRect.set(0, 0, 0, isDivided(position, count) ? height : spacing);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int count = parent.getAdapter() != null ? parent.getAdapter().getItemCount() : 0;
		int left = parent.getPaddingLeft() + leftPadding;
		int right = parent.getWidth() - parent.getPaddingRight() - rightPadding;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (isDivided(parent.getChildAdapterPosition(child), count)) {
				int top = child.getBottom() + Math.round(child.getTranslationY());
				c.drawRect(left, top, right, top + height, paint);
			}
		}
	}
}
