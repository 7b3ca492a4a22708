/*
 * A TabbedFragment that takes part in FragmentAnalytics tracking. isTracked asks
 * FragmentAnalytics, and reportsViews always returns true. onLeaveScreen is final, so subclasses
 * cannot skip unregistering.
 */
package sova.x.fragments;

import android.os.Bundle;
import android.view.View;

import me.brasavel.appkit.fragments.TabbedFragment;

import sova.x.analytics.FragmentAnalytics;

/**
 * Registers with FragmentAnalytics when its view is created and unregisters in onLeaveScreen.
 */
public class VKTabbedFragment extends TabbedFragment {

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		// Registration happens after the superclass has run onViewCreated, and it passes the
		// toolbar returned at that point.
		FragmentAnalytics.register(this, getToolbar());
	}

	@Override
	public final void onLeaveScreen() {
		FragmentAnalytics.unregister(this);
	}

	@Override
	public boolean isTracked() {
		return FragmentAnalytics.isTracked(this);
	}

	@Override
	public boolean reportsViews() {
		return true;
	}

}
