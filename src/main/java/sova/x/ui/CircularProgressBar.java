/*
 * A circular progress ring with a pulsing idle state and an animated fill. setProgress records the
 * target and uses the value currently shown as the animation's start. onDraw then moves
 * displayedProgress toward the target over 300 ms of frame time, calling postInvalidate until it
 * arrives. While progress is exactly 0, the ring pulses instead of showing an arc; once it leaves
 * zero, the pulse alpha settles at 96. A drop-shadow ring is rendered into a static bitmap that
 * every instance shares.
 */
package sova.x.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import sova.x.Density;

public class CircularProgressBar extends View {
	// region private Paints
	private Paint progressPaint;
	private Paint pulsePaint;
	private Paint backgroundPaint;
	private Paint clearPaint;
	// endregion
	
	private double progress;
	private double lastProgress;
	private double displayedProgress;
	private long progressAnimTime;
	private long lastDrawTime;
	/**
	 * Because the bitmap is static and shared by all instances, a view whose size differs from the
	 * last one drawn rebuilds it.
	 */
	private static Bitmap cachedBitmap;
	
	private SymmetricInterpolator symmetricInterpolator = new SymmetricInterpolator();
	private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(2f);
	/**
	 * A value of 0 means no pulse timing is running, and onDraw starts the clock on its next
	 * frame.
	 */
	private long pulseStartTime = 0;
	private int pulseStartAlpha = 0;
	private Interpolator progressInterpolator = new DecelerateInterpolator();
	
	public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initPaints();
	}
	
	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initPaints();
	}
	
	public CircularProgressBar(Context context) {
		super(context);
		
		initPaints();
	}
	
	private void initPaints() {
		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setColor(0xFFFFFFFF);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(Density.dp(3f));
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		
		if (isInEditMode()) {
			// Layout previews show a 45% arc.
			progress = 0.45;
		}
		
		pulsePaint = new Paint();
		pulsePaint.setAntiAlias(true);
		pulsePaint.setColor(0x30ffffff);
		pulsePaint.setStyle(Paint.Style.STROKE);
		pulsePaint.setStrokeWidth(Density.dp(3f));
		
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(0x20000000);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeWidth(Density.dp(3f));
		
		clearPaint = new Paint();
		clearPaint.setAntiAlias(true);
		clearPaint.setColor(0xFF000000);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}
	
	public void setProgress(double progress) {
		this.progress = progress;
		// Starting from displayedProgress rather than the old target keeps the arc from jumping
		// when a new value arrives mid-animation.
		this.lastProgress = this.displayedProgress;
		progressAnimTime = 0;
		// Before the first draw this stays 0, so that frame's delta is huge and the arc goes
		// straight to the target. After that, the reset measures time from this call.
		if (lastDrawTime != 0) {
			lastDrawTime = System.currentTimeMillis();
		}
		// Any nonzero value clears the pulse clock, so the ease toward alpha 96 starts fresh.
		if (progress != 0) {
			pulseStartTime = 0;
		}
		postInvalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// The arc bounds are inset 15 dp on every side, which leaves room for the shadow layers
		// around the ring.
		RectF rect = new RectF(Density.dp(15f), Density.dp(15f), getWidth() - Density.dp(15f), getHeight() - Density.dp(15f));
		
		// Shadow ring is rendered once into a shared bitmap and reused while the size stays the same
		if (cachedBitmap == null || cachedBitmap.getWidth() != getWidth() || cachedBitmap.getHeight() != getHeight()) {
			cachedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas cachecanvas = new Canvas(cachedBitmap);
			
			Paint borderPaint = new Paint(progressPaint);
			borderPaint.setColor(0xFF000000);
			borderPaint.setShadowLayer(Density.dp(10), 0, Density.dp(10), 0x30000000);
			// The ring is drawn in black twice with different shadow offsets, then erased with
			// CLEAR in five passes, so mostly the shadows around it remain.
			cachecanvas.drawArc(rect, 0, 360f, false, borderPaint);
			borderPaint.setShadowLayer(Density.dp(6), 0, Density.dp(3), 0x3B000000);
			cachecanvas.drawArc(rect, 0, 360f, false, borderPaint);
			
			Paint clearPaint = new Paint(progressPaint);
			clearPaint.setColor(0xFF000000);
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			for (int i = 0; i < 5; i++) {
				cachecanvas.drawArc(rect, 0, 360f, false, clearPaint);
			}
		}
		
		if (progress == 0) {
			if (pulseStartTime == 0) {
				pulseStartTime = System.currentTimeMillis();
			}
			float period = 3500f;
			int time = (int)(System.currentTimeMillis() - pulseStartTime);
			float speed = time / period;
			// The sine goes from 0 to 1 and back every 3500 ms, so alpha falls from 100 to 6 at
			// 1750 ms and returns. Adding 46 gives a paint alpha between 52 and 146.
			double alpha = 100.0 - 94.0 * Math.abs(Math.sin(speed * Math.PI));
			
			canvas.drawBitmap(cachedBitmap, 0, 0, null);
			canvas.drawArc(rect, 0, 360f, false, backgroundPaint);
			
			pulsePaint.setAlpha(46 + (int)Math.round(alpha));
			canvas.drawArc(rect, 0, 360f, false, pulsePaint);
			
			// This keeps requesting frames for as long as progress stays at 0.
			postInvalidate();
		} else {
			// When leaving the idle state, the first frame records the starting alpha. Time is
			// divided by 3500 while the ease ends at 300 ms, so the fraction reaches about 0.3
			// before alpha snaps to 96.
			if (pulsePaint.getAlpha() != 96) {
				if (pulseStartTime == 0) {
					pulseStartTime = System.currentTimeMillis();
					pulseStartAlpha = pulsePaint.getAlpha();
				}
				
				float period = 3500f;
				int time = (int)(System.currentTimeMillis() - pulseStartTime);
				float speed = time / period;
				float progress = decelerateInterpolator.getInterpolation(speed);
				if (time >= 300) {
					pulseStartTime = 0;
					pulsePaint.setAlpha(96);
				} else {
					pulsePaint.setAlpha(pulseStartAlpha + (int)((96 - pulseStartAlpha) * progress));
					postInvalidate();
				}
			}
			
			canvas.drawBitmap(cachedBitmap, 0, 0, null);
			canvas.drawArc(rect, 0, 360f, false, backgroundPaint);
			canvas.drawArc(rect, 0, 360f, false, pulsePaint);
			// The sweep starts at -90 degrees (twelve o'clock) and runs clockwise. A value of 0.25
			// gives a 90-degree arc ending at three o'clock.
			canvas.drawArc(rect, -90f, (float)(displayedProgress * 360.0), false, progressPaint);
		}
		
		long now = System.currentTimeMillis();
		// lastDrawTime is updated on every frame, so deltaTime is the time since the previous
		// draw.
		long deltaTime = now - lastDrawTime;
		lastDrawTime = now;
		
		double deltaProgress = this.progress - this.lastProgress;
		// Any change animates, over 300 ms of accumulated draw time.
		if (deltaProgress != 0) {
			progressAnimTime += deltaTime;
			if (progressAnimTime >= 300) {
				displayedProgress = progress;
				lastProgress = progress;
				progressAnimTime = 0;
			} else {
				// For example, going from 0.2 to 0.6, at 150 ms the decelerating curve gives 0.75,
				// so displayedProgress is 0.2 + 0.75 × 0.4 = 0.5.
				float speedProgress = progressInterpolator.getInterpolation(progressAnimTime / 300f);
				displayedProgress = lastProgress + speedProgress * deltaProgress;
			}
			
			postInvalidate();
		}
	}
	
	/**
	 * Maps 0 to 1 in two halves: it accelerates from 0 to 0.5 on the first half of the input and
	 * decelerates from 0.5 to 1 on the second, passing 0.5 at input 0.5.
	 */
	private final class SymmetricInterpolator implements Interpolator {
		private DecelerateInterpolator decelerateHalf = new DecelerateInterpolator(1.5f);
		private AccelerateInterpolator accelerateHalf = new AccelerateInterpolator(1.5f);
		
		public SymmetricInterpolator() { }
		
		@Override
		public final float getInterpolation(float arg0) {
			if (arg0 <= 0.5) {
				return 0.5f * accelerateHalf.getInterpolation(arg0 * 2f);
			} else {
				return 0.5f + 0.5f * decelerateHalf.getInterpolation((arg0 - 0.5f) * 2f);
			}
		}
	}
}
