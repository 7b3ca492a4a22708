/*
 * Draws a translucent grey handle on this strip at the list's scroll position and redraws it
 * whenever the list scrolls, once attach has connected a RecyclerView and popup. A touch maps the
 * finger's Y, as a share of the strip's height, to an adapter position and jumps the list there.
 * When the adapter implements SectionNameProvider, the popup shows that position's section name
 * until the finger lifts.
 */
package sova.x.ui.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Fast scrolling through a sectioned list: a strip beside the list; touching or dragging it scrolls the
 * list to the same share of its items and shows that item's section name in the popup.
 */
public class FastScroller extends View {

	/** Names the section shown at a position while scrolling fast. */
	public interface SectionNameProvider {
		/**
		 * This scroller always passes offset 0.
		 */
		String getSectionName(int position, int offset);
	}

	private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RecyclerView list;
	private TextView popup;

	public FastScroller(Context context) {
		this(context, null);
	}

	public FastScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		handlePaint.setColor(0x80808080);
	}

	public void attach(RecyclerView list, TextView popup) {
		this.list = list;
		this.popup = popup;
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				invalidate();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn before attach.
		if (list == null) return;
		int range = list.computeVerticalScrollRange() - list.computeVerticalScrollExtent();
		int handle = getWidth() * 2;
		// offset / range is the fraction scrolled: height 1000, handle 40, offset 300 of range 600
		// puts top at 960 * 0.5 = 480; a list that fits (range <= 0) keeps the handle at the top.
		float top = range <= 0 ? 0 : (getHeight() - handle) * (float) list.computeVerticalScrollOffset() / range;
		canvas.drawRect(0, top, getWidth(), top + handle, handlePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (list == null || list.getAdapter() == null) return false;
		int action = event.getActionMasked();
		// Lifting or cancelling hides the popup; the event is still consumed.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (popup != null) popup.setVisibility(GONE);
			return true;
		}
		int count = list.getAdapter().getItemCount();
		if (count == 0) return true;
		// Height 800, count 50, Y 400 gives position 25; a drag above or below the strip clamps to
		// the first or last item.
		int position = Math.max(0, Math.min(count - 1, (int) (event.getY() / getHeight() * count)));
		list.scrollToPosition(position);
		if (popup != null && list.getAdapter() instanceof SectionNameProvider) {
			String name = ((SectionNameProvider) list.getAdapter()).getSectionName(position, 0);
			popup.setText(name);
			// A null name hides the popup.
			popup.setVisibility(name == null ? GONE : VISIBLE);
		}
		invalidate();
		return true;
	}
}
