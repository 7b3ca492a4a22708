/*
 * A relative layout that acts as a Checkable by delegating its state to a child compound button
 * with id android.R.id.checkbox, found after inflation. Changes made on the button reach an
 * optional CheckedChangedListener through the inner listener, with the layout reported as the
 * source view. setChecked also notifies that listener directly. Press, release and cancel touches
 * go to the button before the layout sees them.
 */
package sova.x.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
	/**
	 * The listener receives the layout itself as v, not the inner button.
	 */
	public static interface CheckedChangedListener {
		void onCheckedChanged2(View v, boolean isChecked);
	}
	
	private CheckedChangedListener checkedChangedListener;
	private CompoundButton.OnCheckedChangeListener innerCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (checkedChangedListener != null) {
				checkedChangedListener.onCheckedChanged2(CheckableRelativeLayout.this, isChecked);
			}
		}
	};
	
	private CompoundButton checkBox;
	
	public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CheckableRelativeLayout(Context context) {
		this(context, null);
	}
	
	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// This lookup must happen before toggle, isChecked or onTouchEvent run, because they use
		// the field without a null check. If the inflated layout lacks that id, the next line
		// throws NullPointerException.
		checkBox = (CompoundButton) findViewById(android.R.id.checkbox);
		
		checkBox.setOnCheckedChangeListener(innerCheckListener);
	}
	
	@Override
	public void toggle() {
		checkBox.toggle();
	}
	
	@Override
	@ViewDebug.ExportedProperty
	public boolean isChecked() {
		return checkBox.isChecked();
	}
	
	@Override
	public void setChecked(boolean checked) {
		// The listener is called here even when no button is attached or the state does not
		// change.
		if (checkBox != null)
			checkBox.setChecked(checked);
		if (checkedChangedListener != null) {
			checkedChangedListener.onCheckedChanged2(this, checked);
		}
	}
	
	// Forwards touches to the checkbox first; the layout only handles them if the checkbox didn't
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			// Move events are not forwarded, so the button sees only press, release and cancel.
			result |= checkBox.onTouchEvent(event);
			break;
		}
		
		return result || super.onTouchEvent(event);
	}
	
	public void setOnCheckedChangedListener(CheckedChangedListener l) {
		this.checkedChangedListener = l;
	}
}
