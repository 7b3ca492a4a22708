/*
 * A horizontal LinearLayout that, after normal layout, pins the child with the message time id to
 * its right inner edge.
 */
package sova.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import sova.x.R;

public class MessageInTimeLinearLayout extends LinearLayout{

	private View timeView;

	public MessageInTimeLinearLayout(Context context){
		super(context);
	}

	public MessageInTimeLinearLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public MessageInTimeLinearLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@TargetApi(21)
	public MessageInTimeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		// The lookup runs once after inflation. If no child has this id, onLayout keeps the
		// default layout.
		timeView=findViewById(R.id.msg_time);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);
		// Child coordinates are relative to this view, so r-l is its width. The time view keeps
		// the width, top and bottom from the normal pass, and only moves horizontally.
		if(timeView!=null)
			timeView.layout(r-l-timeView.getWidth()-getPaddingRight(), timeView.getTop(), r-l-getPaddingRight(), timeView.getBottom());
	}
}
