/*
 * Draws a circular progress arc whose sweep eases toward a target while its start point keeps
 * turning. draw advances both animations from wall-clock time and calls invalidateSelf at the end,
 * so the drawable is redrawn every frame. Progress comes from setProgress or from the drawable
 * level through onLevelChange. The stroke paint and interpolator are static and shared by all
 * instances, so each draw re-applies this instance's color and width.
 */
package sova.x.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

import me.brasavel.appkit.utils.Dimens;

public final class CircularProgressDrawable extends Drawable {
	float angle=0f;
	/**
	 * progress is the fraction drawn now, targetProgress the goal, and displayedProgress the
	 * starting point of the current 300 ms ease.
	 */
	float progress=0f, targetProgress=0f, displayedProgress=0f;
	RectF bounds=new RectF();
	long animationElapsed=0;
	long lastUpdateTime=0;
	int color=0xffffffff;
	static DecelerateInterpolator interpolator;
	static Paint paint;
	int strokeWidth;

	public CircularProgressDrawable(){
		strokeWidth=Dimens.dp(2);
		if(interpolator==null){
			interpolator=new DecelerateInterpolator();
			paint=new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}
	}

	public void resetColor(int color)
	{
		this.color = color;
		invalidateSelf();
	}

	public void setStrokeWidth(float v){
		strokeWidth = Dimens.dp(v);
		invalidateSelf();
	}

	public void setProgress(float targetProgress, boolean animated){
		if(!animated){
			progress=targetProgress;
			displayedProgress=targetProgress;
		}else{
			// A decrease is never animated: the arc jumps back at once, and only increases ease in
			// during draw.
			if(progress>targetProgress){
				progress=targetProgress;
			}
			displayedProgress=progress;
		}
		this.targetProgress=targetProgress;
		animationElapsed=0;
		invalidateSelf();
	}

	@Override
	protected boolean onLevelChange(int level){
		// Levels 0 to 10000 map onto 0 to 1, so level 5000 animates toward half a circle.
		setProgress((float)level/10000f, true);
		return true;
	}

	@Override
	public void draw (Canvas canvas){
		paint.setColor(color);
		paint.setAlpha(255);
		paint.setStrokeWidth(strokeWidth);
		bounds.set(getBounds());
		// Insetting by half the stroke keeps the stroke inside the bounds; a 6 px stroke insets
		// each side by 3 px.
		bounds.inset(strokeWidth>>1, strokeWidth>>1);
		canvas.drawArc(bounds, -90f+angle*360f, Math.max(4f, 360f*progress), false, paint);
		long nowTime=System.currentTimeMillis();
		long dt=nowTime-lastUpdateTime;
		// lastUpdateTime is 0 only before the first frame, which skips a huge first dt; spin and
		// easing stop once progress is exactly 1. The start turns a full circle per 3000 ms, so a
		// 16 ms frame adds about 1.9 degrees.
		if(progress!=1f && lastUpdateTime!=0){
			angle+=(float)dt/3000f;
			float delta=targetProgress-displayedProgress;
			if(delta>0){
				animationElapsed+=dt;
				if(animationElapsed>=300){
					progress=targetProgress;
					displayedProgress=targetProgress;
					animationElapsed=0;
				}else{
					// From 0.2 toward 0.6 at 150 ms elapsed, the decelerate curve gives 0.75, so
					// progress becomes 0.2 + 0.4 * 0.75 = 0.5.
					progress=displayedProgress+delta*interpolator.getInterpolation((float)animationElapsed/300f);
				}
			}
		}
		lastUpdateTime=nowTime;
		invalidateSelf();
	}

	@Override
	public void setAlpha (int alpha){}

	@Override
	public void setColorFilter (ColorFilter colorFilter){}

	@Override
	public int getOpacity(){
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getAlpha(){
		return 255;
	}
}
