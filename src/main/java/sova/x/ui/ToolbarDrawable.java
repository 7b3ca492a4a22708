/*
 * Draws a wrapped background drawable, then a white 2 dp bar along the bottom edge. The bar is one
 * part wide, a part being the bounds' width divided by pageCount. position is a float page index,
 * set at once by setPage or animated by animateToPage from wherever the marker is. Both cancel a
 * running animator, so only one writes position. setAlpha reaches both the marker and the
 * background, while the color filter reaches only the marker.
 */
package sova.x.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.vk.core.util.Screen;

/**
 * A toolbar background with a page marker along its bottom edge: one of pageCount equal parts,
 * which slides to the current page.
 */
public class ToolbarDrawable extends Drawable {
	private final Drawable background;
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * setPageCount keeps this at 1 or more, so the division in draw never divides by zero.
	 */
	private int pageCount = 1;
	private float position;
	private ValueAnimator animator;

	public ToolbarDrawable(Drawable background) {
		this.background = background;
		markerPaint.setColor(0xffffffff);
	}

	public void setPageCount(int count) {
		pageCount = Math.max(1, count);
		invalidateSelf();
	}

	public void setPage(int page) {
		if (animator != null) {
			animator.cancel();
		}
		position = page;
		invalidateSelf();
	}

	public void animateToPage(int page) {
		if (animator != null) {
			animator.cancel();
		}
		// No duration is set, so the animator's default applies; starting from position lets a new
		// call continue from a marker that is still moving.
		animator = ValueAnimator.ofFloat(position, page);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				position = (Float) a.getAnimatedValue();
				invalidateSelf();
			}
		});
		animator.start();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		// The background is drawn into the same bounds as this drawable.
		if (background != null) {
			background.setBounds(bounds);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (background != null) {
			background.draw(canvas);
		}
		Rect b = getBounds();
		float width = b.width() / (float) pageCount;
		// With width 300 and 3 pages, each part is 100 wide, and position 1.5 puts the marker at
		// 150 to 250.
		float left = b.left + width * position;
		canvas.drawRect(left, b.bottom - Screen.dp(2), left + width, b.bottom, markerPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		markerPaint.setAlpha(alpha);
		if (background != null) {
			background.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		markerPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
