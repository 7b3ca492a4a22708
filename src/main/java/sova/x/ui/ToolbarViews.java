package sova.x.ui;

import android.app.Activity;
import android.view.View;

import sova.x.R;

/**
 * Finds an activity's toolbar view.
 */
public final class ToolbarViews {

	private ToolbarViews() {
	}

	/** The view with id toolbar in the activity's content, or null. */
	public static View getToolbarView(Activity activity) {
		return activity.findViewById(R.id.toolbar);
	}
}
