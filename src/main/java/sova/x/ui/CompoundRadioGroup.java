/*
 * Keeps one row checked among the CheckableRelativeLayout children, matched by view id. Each such
 * child gets the shared row listener when it is added. A row turning checked calls setCheckedId,
 * which sets every row's state and then tells the outer listener which row is checked. The
 * checking flag stops the change callbacks that the rows fire during that loop from re-entering
 * it.
 */
package sova.x.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A column of CheckableRelativeLayout rows of which one is checked: checking a row unchecks the
 * others; the listener hears of the row checked.
 */
public class CompoundRadioGroup extends LinearLayout {

	/**
	 * NO_ID until a row is checked; setCheckedId stores any id, even one that no child has.
	 */
	private int checkedId = View.NO_ID;
	private boolean checking;
	private CheckableRelativeLayout.CheckedChangedListener listener;

	private final CheckableRelativeLayout.CheckedChangedListener rowListener = new CheckableRelativeLayout.CheckedChangedListener() {
		@Override
		public void onCheckedChanged2(View v, boolean isChecked) {
			// Unchecking events are ignored, and so are events raised by setCheckedId's own loop.
			if (!checking && isChecked) {
				setCheckedId(v.getId());
			}
		}
	};

	public CompoundRadioGroup(Context context) {
		this(context, null);
	}

	public CompoundRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// Only CheckableRelativeLayout children join the group; setCheckedId skips any other
		// child.
		if (child instanceof CheckableRelativeLayout) {
			((CheckableRelativeLayout) child).setOnCheckedChangedListener(rowListener);
		}
	}

	public int getCheckedId() {
		return checkedId;
	}

	public void setCheckedId(int id) {
		checkedId = id;
		// Set while the loop checks and unchecks rows, so the row listener ignores the callbacks
		// this loop causes.
		checking = true;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof CheckableRelativeLayout) {
				((CheckableRelativeLayout) child).setChecked(child.getId() == id);
			}
		}
		checking = false;
		// The listener is told only when a view with the id is found; findViewById also searches
		// deeper descendants and the group itself.
		View checked = findViewById(id);
		if (listener != null && checked != null) {
			listener.onCheckedChanged2(checked, true);
		}
	}

	public void setOnCheckedChangeListener(CheckableRelativeLayout.CheckedChangedListener l) {
		listener = l;
	}
}
