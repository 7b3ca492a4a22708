/*
 * A RelativeLayout whose height is the width from its parent times a heightRatio read from XML.
 * The ratio defaults to 1, giving a square, when the attribute is absent or the code-only
 * constructor is used.
 */
package sova.x.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import sova.x.R;

public class ProportionalRelativeLayout extends RelativeLayout {
	private float heightRatio=1f;

	public ProportionalRelativeLayout(Context context) {
		super(context);
	}

	public ProportionalRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public ProportionalRelativeLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	public ProportionalRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs){
		TypedArray a=getContext().obtainStyledAttributes(attrs, new int[]{R.attr.heightRatio});
		heightRatio=a.getFloat(0, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is forced to width * ratio
		int width=MeasureSpec.getSize(widthMeasureSpec);
		// ORing in EXACTLY builds the measure spec directly, since the size fits in the low bits,
		// and the parent's height constraint is ignored. Example: width 1000 with ratio 0.5 gives
		// exactly 500.
		int height=(int)(width*heightRatio)|MeasureSpec.EXACTLY;
		super.onMeasure(widthMeasureSpec, height);
	}
}
