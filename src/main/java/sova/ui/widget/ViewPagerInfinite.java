package sova.ui.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import sova.x.ui.pager.InfinitePagerAdapter;

/**
 * A ViewPager for an InfinitePagerAdapter: it starts in the middle of the repeated pages, so the
 * user can swipe both ways, and between startAutoScroll and stopAutoScroll it turns to the next
 * page every few seconds.
 */
public class ViewPagerInfinite extends ViewPager {
	private static final long AUTO_SCROLL_DELAY = 5000;
	private boolean autoScroll;

	private final Runnable scrollNext = new Runnable() {
		@Override
		public void run() {
			PagerAdapter adapter = getAdapter();
			if (adapter != null && adapter.getCount() > 1) {
				setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
			}
			postDelayed(this, AUTO_SCROLL_DELAY);
		}
	};

	public ViewPagerInfinite(Context context) {
		super(context);
	}

	public ViewPagerInfinite(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof InfinitePagerAdapter) {
			int real = ((InfinitePagerAdapter) adapter).getRealCount();
			if (real > 1) {
				int middle = adapter.getCount() / 2;
				setCurrentItem(middle - middle % real, false);
			}
		}
	}

	public void startAutoScroll() {
		autoScroll = true;
		removeCallbacks(scrollNext);
		postDelayed(scrollNext, AUTO_SCROLL_DELAY);
	}

	public void stopAutoScroll() {
		autoScroll = false;
		removeCallbacks(scrollNext);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(scrollNext);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (autoScroll) {
			startAutoScroll();
		}
	}
}
