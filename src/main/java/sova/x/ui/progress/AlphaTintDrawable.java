/*
 * Wraps another drawable and recolors it with a color blended between two end colors. The blend is
 * chosen by a 0–255 level set through applyAlpha, not by real transparency. Each draw looks up or
 * creates a source-in color filter for the current level and applies it to the wrapped drawable
 * before drawing it. The class is also the wrapped drawable's callback: it forwards that
 * drawable's invalidate and schedule requests to its own host, and passes bounds and intrinsic
 * size through the other way.
 */
package sova.x.ui.progress;

import android.animation.ArgbEvaluator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

public final class AlphaTintDrawable extends Drawable implements Drawable.Callback
{
	private int alpha = 255;
	private int fromColor;
	private int toColor;
	private ArgbEvaluator colorEvaluator;
	@NonNull private final Drawable wrappedDrawable;
	/**
	 * Filters are keyed by level only, so a cache passed in from outside should only be shared
	 * with instances that use the same two colors.
	 */
	private SparseArrayCompat<ColorFilter> filterCache;
	
	public AlphaTintDrawable(@NonNull final Drawable wrappedDrawable, final int fromColor, final int toColor, @Nullable final SparseArrayCompat<ColorFilter> filterCache)
	{
		this.colorEvaluator = new ArgbEvaluator();
		
		this.wrappedDrawable = wrappedDrawable;
		this.wrappedDrawable.setCallback(this);
		this.fromColor = fromColor;
		this.toColor = toColor;
		this.filterCache = filterCache == null ? new SparseArrayCompat<>() : filterCache;
		this.applyAlpha(alpha);
	}
	
	/**
	 * Clamps the level to 0..255 and redraws only on change. For example, 128 gives a blend
	 * fraction of 128/255, about 0.5, between fromColor and toColor. The equality test runs on the
	 * unclamped value.
	 */
	public final void applyAlpha(int alpha)
	{
		if(this.alpha == alpha)
			return;
		this.alpha = alpha < 0 ? 0 : alpha > 0xFF ? 0xFF : alpha;
		invalidateSelf();
	}
	
	@Override
	public final void draw(@NonNull final Canvas canvas)
	{
		ColorFilter filter = filterCache.get(alpha);
		if(filter == null)
		{
			// SRC_IN keeps the wrapped drawable's own shape and alpha and replaces its color with
			// the blended one.
			filter = new PorterDuffColorFilter((Integer) colorEvaluator.evaluate(alpha / 255f, fromColor, toColor), PorterDuff.Mode.SRC_IN);
			filterCache.put(alpha, filter);
		}
		wrappedDrawable.setColorFilter(filter);
		wrappedDrawable.draw(canvas);
	}
	
	/**
	 * Real transparency goes to the wrapped drawable and is independent of the tint level.
	 */
	@Override
	public final void setAlpha(int alpha)
	{
		wrappedDrawable.setAlpha(alpha);
		invalidateSelf();
	}
	
	/**
	 * Filters set from outside are ignored, because draw installs its own filter on the wrapped
	 * drawable every time.
	 */
	@Override
	public final void setColorFilter(final ColorFilter colorFilter)
	{
		// do nothing
	}
	
	@Override
	public final int getOpacity()
	{
		return 0;
	}
	
	@Override
	public final void setBounds(final int left, final int top, final int right, final int bottom)
	{
		super.setBounds(left, top, right, bottom);
		wrappedDrawable.setBounds(left, top, right, bottom);
	}
	
	@Override
	public final int getIntrinsicWidth()
	{
		return wrappedDrawable.getIntrinsicWidth();
	}
	
	@Override
	public final int getIntrinsicHeight()
	{
		return wrappedDrawable.getIntrinsicHeight();
	}
	
	/**
	 * Forwarding lets an animated wrapped drawable redraw through this wrapper's host.
	 */
	@Override
	public final void invalidateDrawable(@NonNull final Drawable drawable)
	{
		invalidateSelf();
	}
	
	@Override
	public final void scheduleDrawable(@NonNull final Drawable drawable, @NonNull final Runnable runnable, final long l)
	{
		scheduleSelf(runnable, l);
	}
	
	@Override
	public final void unscheduleDrawable(@NonNull final Drawable drawable, @NonNull final Runnable runnable)
	{
		unscheduleSelf(runnable);
	}
}
