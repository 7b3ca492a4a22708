/*
 * An image view that sizes itself from its grandparent scroll view's stored measure specs rather
 * than its own, and clips drawing to its padded area. It must sit two levels under an
 * AlbumScrollView whose onMeasure has already run, because it reads that view's fields. The
 * original padding is captured once, and centering padding is added on top of it at every measure.
 */
package sova.x.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.vk.imageloader.view.VKImageView;

import sova.app.utils.L;

public class AudioSquareImageView extends VKImageView {
	/**
	 * A value of -1 marks that the original padding has not been captured yet. The other three
	 * fields are filled at the same time.
	 */
	private int paddingLeft = -1, paddingRight, paddingTop, paddingBottom;
	private Rect clipBounds = new Rect();
	
	public AudioSquareImageView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	public AudioSquareImageView(Context context, AttributeSet attrs) { super(context, attrs); }
	public AudioSquareImageView(Context context) { super(context); }
	
	// Sizes the image to a square fitting the enclosing scroll view, centering it vertically via padding
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This throws ClassCastException if the grandparent is not an AlbumScrollView.
		AlbumScrollView scrollView = (AlbumScrollView)getParent().getParent();
		int height = MeasureSpec.getSize(scrollView.heightMeasureSpec) - scrollView.getChildAt(0).getPaddingTop();
		int width = MeasureSpec.getSize(scrollView.widthMeasureSpec);
		
		int pad = 0;
		
		// Padding is captured only once, because later measures overwrite it with setPadding and
		// re-reading would stack up the centering offset.
		if (paddingLeft == -1) {
			paddingLeft = getPaddingLeft();
			paddingRight = getPaddingRight();
			paddingTop = getPaddingTop();
			paddingBottom = getPaddingBottom();
		}
		
		// With height 500 and width 400, pad is 50 and the view measures 400x500. With height 300
		// and width 400, width drops to 300 and there is no pad.
		if (height < width) {
			width = height;
		} else {
			pad = (height - width) / 2;
		}
		
		setMeasuredDimension(width, height);
		
		setPadding(paddingLeft, paddingTop+pad, paddingRight, paddingBottom+pad);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		clipBounds.left = getPaddingLeft();
		clipBounds.top = getPaddingTop();
		clipBounds.right = getWidth() - getPaddingRight();
		clipBounds.bottom = getHeight() - getPaddingBottom();
		canvas.clipRect(clipBounds);
		try {
			super.onDraw(canvas);
		} catch (Exception x) {
			L.d(x, new Object[0]);
		}
		canvas.restore();
	}
}
