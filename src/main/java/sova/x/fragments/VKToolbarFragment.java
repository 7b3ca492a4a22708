package sova.x.fragments;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;

import me.brasavel.appkit.fragments.ToolbarFragment;

import sova.x.R;
import sova.x.analytics.FragmentAnalytics;

/**
 * Registers with FragmentAnalytics on view creation. onLeaveScreen, isTracked and reportsViews are final, so subclasses cannot
 * change how tracking is reported or stopped.
 */
public abstract class VKToolbarFragment extends ToolbarFragment {

	public VKToolbarFragment() { }

	public VKToolbarFragment(@LayoutRes int layoutRes) {
		super(layoutRes);
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		FragmentAnalytics.register(this, getToolbar());
	}

	@Override
	public final void onLeaveScreen() {
		FragmentAnalytics.unregister(this);
	}

	@Override
	public final boolean isTracked() {
		return FragmentAnalytics.isTracked(this);
	}

	@Override
	public final boolean reportsViews() {
		return true;
	}

}
