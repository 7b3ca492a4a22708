/*
 * Keeps the child's bounds in sync lazily. Level and bounds changes only mark them dirty, and the
 * next draw recomputes the inset rectangle and passes it to the wrapped drawable. Level uses the
 * standard 0–10000 drawable range, so levelShift is the extra right inset at full level.
 */
package sova.x.ui.progress;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import me.brasavel.appkit.utils.Dimens;

/**
 * Draws one wrapped drawable inset by Dimens.dp(14.0f) on each side, and pulls the right edge further in
 * as the level rises.
 */
public final class InsetLevelDrawable extends LayerDrawable
{
	private Rect bounds = new Rect();
	private boolean dirty = true;
	private Drawable drawable;
	private int levelShift;
	
	public InsetLevelDrawable(final Drawable wrapped, final int levelShift)
	{
		super(new Drawable[]{wrapped});
		this.drawable = wrapped;
		this.levelShift = levelShift;
	}
	
	@Override
	public final void draw(final Canvas canvas)
	{
		if(dirty)
		{
			bounds.set(getBounds());
			bounds.right -= Dimens.dp(14.0f);
			bounds.left += Dimens.dp(14.0f);
			// Level 5000 with levelShift 100 takes 50 more pixels off the right. The result is
			// truncated to int, so level 3333 with right at 200 gives 166.
			bounds.right -= levelShift * (getLevel() / 10000.0f);
			drawable.setBounds(bounds);
			dirty = false;
		}
		drawable.draw(canvas);
	}
	
	@Override
	protected final boolean onLevelChange(final int level)
	{
		dirty = true;
		invalidateSelf();
		return true;
	}
	
	@Override
	protected final void onBoundsChange(final Rect rect)
	{
		// The superclass lays out the layer first; the dirty flag makes the next draw replace
		// those bounds with the inset ones.
		super.onBoundsChange(rect);
		dirty = true;
	}
	
}
