/*
 * A scroll view that records its latest measure specs for its children to read, ignores touches
 * while disabled, and draws only a bottom fading edge whose length follows the scroll offset.
 */
package sova.x.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import sova.x.Density;

public class AlbumScrollView extends ScrollView {
	public int widthMeasureSpec, heightMeasureSpec;
	
	public AlbumScrollView(Context context) { super(context); }
	public AlbumScrollView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	public AlbumScrollView(Context context, AttributeSet attrs) { super(context, attrs); }
	
	// Remembers the last measure specs so children can size themselves against them
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.widthMeasureSpec = widthMeasureSpec;
		this.heightMeasureSpec = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override public boolean onTouchEvent(MotionEvent ev) {
		// When disabled, this returns false without passing the event to ScrollView, so no
		// scrolling happens. The enabled check comes first and short-circuits the call.
		return isEnabled() && super.onTouchEvent(ev);
	}
	
	/**
	 * A strength of zero hides the top fade, leaving only the bottom one visible.
	 */
	@Override
	protected float getTopFadingEdgeStrength() { return 0; }
	
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		setVerticalFadingEdgeEnabled(true);
		// At the very top (y = 0) the fade length is 0. From 20 dp of scroll onward it stays at 20
		// dp.
		setFadingEdgeLength(Math.min(Density.dp(20.f), y));
	}
}
