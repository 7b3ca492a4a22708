/*
 * setViewPager builds one tab per adapter page and hooks pageListener onto the pager. From then on
 * the pager's callbacks write position and positionOffset, which updateSelection and onDraw read
 * to mark the current tab and place the indicator. Each callback goes on to the listener set with
 * setOnPageChangeListener after the strip has updated itself. autoExpand and the typeface are read
 * when tabs are built, so they belong before setViewPager; setTypeface also restyles tabs already
 * built.
 */
package sova.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import sova.x.Density;

/**
 * A scrollable row of tabs for a ViewPager, one per page with the adapter's page title, and a line
 * under the current tab that follows the swipe. Tapping a tab turns the pager to it. With
 * auto-expand the tabs share the strip's width when they fit. The page listener set here hears
 * the pager's page changes too.
 */
public class PagerSlidingTabStripBase extends HorizontalScrollView {
	private final LinearLayout container;
	private final Paint indicatorPaint = new Paint();
	private ViewPager pager;
	private ViewPager.OnPageChangeListener listener;
	private boolean autoExpand = true;
	private Typeface typeface;
	private int typefaceStyle;
	private int position;
	private float positionOffset;

	public PagerSlidingTabStripBase(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStripBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Stretches the tab row to at least the strip's width, which the weighted tabs need in
		// order to share it.
		setFillViewport(true);
		// Without this, onDraw, which paints the indicator, may be skipped.
		setWillNotDraw(false);
		container = new LinearLayout(context);
		addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorPaint.setColor(0xFF5181B8);
	}

	public void setAutoExpand(boolean autoExpand) {
		this.autoExpand = autoExpand;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void setTypeface(Typeface typeface, int style) {
		this.typeface = typeface;
		this.typefaceStyle = style;
		for (int i = 0; i < container.getChildCount(); i++) {
			((TextView) container.getChildAt(i)).setTypeface(typeface, style);
		}
	}

	public void setViewPager(ViewPager pager) {
		// Detaches from the previous pager so its scrolling no longer moves this indicator.
		if (this.pager != null) this.pager.removeOnPageChangeListener(pageListener);
		this.pager = pager;
		pager.addOnPageChangeListener(pageListener);
		container.removeAllViews();
		int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(Density.dp(16), 0, Density.dp(16), 0);
			tab.setTypeface(typeface, typefaceStyle);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStripBase.this.pager.setCurrentItem(index);
				}
			});
			// With auto-expand each tab gets width 0 and weight 1, so all split the width equally;
			// otherwise each is as wide as its title plus 16dp padding on both sides.
			container.addView(tab, autoExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		position = pager.getCurrentItem();
		positionOffset = 0;
		updateSelection();
	}

	private void updateSelection() {
		for (int i = 0; i < container.getChildCount(); i++) {
			container.getChildAt(i).setSelected(i == position);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (container.getChildCount() == 0) return;
		View tab = container.getChildAt(position);
		float left = tab.getLeft();
		float right = tab.getRight();
		// Between pages the indicator slides by the offset: tabs spanning 0–100 and 100–250 px at
		// offset 0.4 give left 40 and right 160.
		if (positionOffset > 0 && position + 1 < container.getChildCount()) {
			View next = container.getChildAt(position + 1);
			left += (next.getLeft() - left) * positionOffset;
			right += (next.getRight() - right) * positionOffset;
		}
		canvas.drawRect(left, getHeight() - Density.dp(2), right, getHeight(), indicatorPaint);
	}

	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int pos, float offset, int offsetPixels) {
			position = pos;
			positionOffset = offset;
			if (pos < container.getChildCount()) {
				View tab = container.getChildAt(pos);
				// Centres the tab in the strip: a tab at left 300, 100 wide, in a 400 px strip
				// scrolls to 300 − 150 = 150.
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
			invalidate();
			if (listener != null) listener.onPageScrolled(pos, offset, offsetPixels);
		}

		@Override
		public void onPageSelected(int pos) {
			position = pos;
			// Selection state changes only here, once a page is settled on, not on every scroll
			// step.
			updateSelection();
			if (listener != null) listener.onPageSelected(pos);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (listener != null) listener.onPageScrollStateChanged(state);
		}
	};
}
