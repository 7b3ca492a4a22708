/*
 * Draws a three-bar equalizer animation that keeps redrawing itself. While the drawable's state
 * includes selected, each bar takes a new random target height every 150 ms and animates toward
 * it. When not selected, the targets drop to zero, the bars fall and the loop ends. Each draw both
 * advances the timer and requests the next frame through invalidateSelf, so the animation runs
 * only while something keeps drawing it. Bars fill the override rectangle, or the normal bounds if
 * that rectangle is empty.
 */
package sova.x.ui.progress;

import android.animation.TimeInterpolator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.Random;

import sova.x.Density;

public final class EqualizerDrawable extends Drawable
{
	private float[] fromValues = { 0, 0, 0 };
	private float[] toValues = { 0, 0, 0 };
	/**
	 * Filled on the first draw: lastUpdateTime starts at 0, so the first draw always takes the
	 * update branch before any interpolator is read.
	 */
	private TimeInterpolator[] interpolators = { null, null, null };
	private DecelerateInterpolator decelerator = new DecelerateInterpolator();
	private AccelerateInterpolator accelerator = new AccelerateInterpolator();
	private boolean selected;
	private long lastUpdateTime = 0;
	private Random random = new Random();
	private Rect overrideBounds = new Rect();
	private Paint paint = new Paint();
	
	public EqualizerDrawable()
	{
		paint.setColor(0xFF5181B8);
	}
	
	@Override
	public final void draw(@NonNull final Canvas canvas)
	{
		if(paint.getAlpha() == 0)
			return;
		
		final Rect bounds = overrideBounds.isEmpty() ? getBounds() : overrideBounds;
		final int boundsHeight = bounds.height();
		int minHeight;
		int currentHeight;
		// Three bars of width/4 and two gaps of width/8 fill exactly the width. For width 40, bars
		// start at 0, 15 and 30, and the last one ends at 40.
		float barWidth = bounds.width() / 4.0f, gapWidth = bounds.width() / 8.0f;
		float totalHeight = 0;
		
		canvas.translate(bounds.left, bounds.top);
		
		// Pick new random bar targets every 150 ms
		if(System.currentTimeMillis() - lastUpdateTime > 150L)
		{
			lastUpdateTime = System.currentTimeMillis();
			for(int j = 0; j < 3; j++)
			{
				fromValues[j] = toValues[j];
				// The cube root of a value below 1000000 is below 100, so selected targets fall in
				// [0, 1) as a fraction of the height, skewed toward tall bars.
				if(this.selected)
					toValues[j] = (float) (Math.cbrt(random.nextInt(1000000)) / 100.0);
				else
					toValues[j] = 0;
				// Rising bars speed up and falling bars slow down as they settle.
				interpolators[j] = toValues[j] > fromValues[j] ? accelerator : decelerator;
			}
		}
		
		// Fraction of the 150 ms step that has elapsed; it stays at most about 1, because a new
		// step starts once more than 150 ms have passed.
		float diff = (System.currentTimeMillis() - lastUpdateTime) / 150.0f;
		
		for(int i = 0; i < 3; i++)
		{
			totalHeight += fromValues[i];
			// One density unit in pixels, so a bar never drops below one dp even at a target of 0.
			minHeight = (int) Density.density;
			float value = fromValues[i] + (toValues[i] - fromValues[i]) * interpolators[i].getInterpolation(diff);
			currentHeight = Math.max(minHeight, Math.round(value * boundsHeight));
			float left = i * (barWidth + gapWidth);
			canvas.drawRect(left, boundsHeight - currentHeight, left + barWidth, boundsHeight, paint);
		}
		
		canvas.translate(-bounds.left, -bounds.top);
		
		// totalHeight sums the starting heights. After deselection the loop therefore runs one
		// more step to reach zero and then stops; a zero paint alpha also stops it through the
		// early return.
		if(totalHeight != 0 || selected)
			invalidateSelf();
	}
	
	public final EqualizerDrawable setBarColor(final int color)
	{
		paint.setColor(color);
		return this;
	}
	
	public final EqualizerDrawable setOverrideBounds(final Rect rect)
	{
		overrideBounds.set(rect);
		return this;
	}
	
	@Override
	public final int getOpacity()
	{
		return 0;
	}
	
	@Override
	public final void setAlpha(final int alpha)
	{
		paint.setAlpha(alpha);
	}
	
	@Override
	public final int getAlpha()
	{
		return paint.getAlpha();
	}
	
	@Override
	public final void setColorFilter(final ColorFilter colorFilter)
	{
		paint.setColorFilter(colorFilter);
	}
	
	@Override
	public final boolean isStateful()
	{
		return true;
	}
	
	/**
	 * Any state containing state_selected turns the bars on; returning true reports a change on
	 * every state update.
	 */
	@Override
	protected final boolean onStateChange(final int[] state)
	{
		selected = false;
		for(final int i : state)
			selected |= i == android.R.attr.state_selected;
		return true;
	}
}
