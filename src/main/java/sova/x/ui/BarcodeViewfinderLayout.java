/*
 * A frame layout that draws a viewfinder over its children. It first paints white outside a
 * rounded rectangle the size of the canvas, which rounds off the view's corners, and then draws an
 * L-shaped marker in each of the four corners. Children get their normal FrameLayout positions and
 * are then stretched outward by the insets passed to setInsets. The mask path is shared between
 * onSizeChanged, which empties it, and dispatchDraw, which rebuilds it lazily at the current
 * canvas size.
 */
package sova.x.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import sova.x.Density;

public class BarcodeViewfinderLayout extends FrameLayout {
	private Paint
		overlayPaint,
		cornerShadowPaint,
		cornerClearPaint,
		cornerStrokePaint;
	private Path
		cornerPath,
		maskPath;
	
	private int
		insetX,
		insetY;
	
	public BarcodeViewfinderLayout(Context context) {
		super(context);
		initPaints();
	}
	
	public BarcodeViewfinderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	public BarcodeViewfinderLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}
	
	private void initPaints() {
		setWillNotDraw(false);
		
		cornerShadowPaint = new Paint();
		cornerShadowPaint.setColor(0x99FFFFFF);
		
		cornerClearPaint = new Paint();
		cornerClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		cornerClearPaint.setColor(0xFF000000);
		
		cornerStrokePaint = new Paint();
		cornerStrokePaint.setColor(0x26000000);
		cornerStrokePaint.setStyle(Paint.Style.STROKE);
		cornerStrokePaint.setStrokeWidth(Density.dp(2f));
		
		overlayPaint = new Paint();
		overlayPaint.setAntiAlias(true);
		overlayPaint.setColor(0xFFFFFFFF);
		
		// L-shaped corner marker
		int cornerStrokeWidth = Density.dp(3f);
		int cornerLength = Density.dp(36f);
		// The outline runs clockwise from the origin: a 36 dp arm along x and a 36 dp arm along y,
		// each 3 dp thick, joined at the origin.
		cornerPath = new Path();
		cornerPath.moveTo(0, 0);
		cornerPath.rLineTo(cornerLength, 0);
		cornerPath.rLineTo(0, cornerStrokeWidth);
		cornerPath.rLineTo(-(cornerLength - cornerStrokeWidth), 0);
		cornerPath.rLineTo(0, cornerLength - cornerStrokeWidth);
		cornerPath.rLineTo(-cornerStrokeWidth, 0);
		cornerPath.rLineTo(0, -cornerLength);
		cornerPath.close();
		
		maskPath = new Path();
		// Inverse fill makes drawPath paint everything outside the added shape. Path.reset keeps
		// the fill type, so this setting survives the reset in onSizeChanged.
		maskPath.toggleInverseFillType();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r,
			int b) {
		super.onLayout(changed, l, t, r, b);
		
		// This runs after FrameLayout's own layout. Each child's bounds grow by insetX on the left
		// and right and by insetY on the top and bottom; negative insets shrink them instead.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(child.getLeft() - insetX, child.getTop() - insetY, child.getRight() + insetX, child.getBottom() + insetY);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Emptying the path makes the next dispatchDraw rebuild the mask at the new size.
		maskPath.reset();
	}
	
	public final void setInsets(int insetX, int insetY) {
		this.insetX = insetX;
		this.insetY = insetY;
		// A layout pass is required because the insets are applied only in onLayout.
		requestLayout();
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// The mask is built from the canvas size on the first draw after each size change, and
		// reused afterwards.
		if (maskPath.isEmpty()) {
			RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
			maskPath.addRoundRect(rect, Density.dp(3), Density.dp(3), Path.Direction.CW);
		}
		canvas.drawPath(maskPath, overlayPaint);
		
		
		int w = canvas.getWidth(), h = canvas.getHeight();
		// The separate layer keeps the CLEAR paint from erasing the children and the mask
		// underneath. Inside the layer it removes only the inner half of the dark stroke, leaving
		// a thin outline around the translucent white fill.
		canvas.saveLayer(0, 0, w, h, null, Canvas.ALL_SAVE_FLAG);
		for (int i = 0; i < 4; i++) {
			canvas.save();
			// Each pass moves to the next corner and turns 90 degrees, placing the same marker
			// there.
			canvas.translate(i == 1 || i == 2 ? w : 0, i >= 2 ? h : 0);
			canvas.rotate(90 * i);
			// The 35 dp offset is applied in the rotated frame, so it always points inward. For
			// example, at i = 1 it moves down and to the left from the top-right corner.
			canvas.translate(Density.dp(35), Density.dp(35));
			canvas.drawPath(cornerPath, cornerStrokePaint);
			canvas.drawPath(cornerPath, cornerClearPaint);
			canvas.drawPath(cornerPath, cornerShadowPaint);
			canvas.restore();
		}
		canvas.restore();
	}
}
