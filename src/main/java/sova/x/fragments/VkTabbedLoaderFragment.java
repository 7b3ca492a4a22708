/*
 * A TabbedLoaderFragment that takes part in FragmentAnalytics tracking like the other fragment
 * bases. Its navigation spinner rows get a medium typeface on devices older than Lollipop.
 */
package sova.x.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vk.core.ui.Font;

import me.brasavel.appkit.fragments.AppKitFragment;
import me.brasavel.appkit.fragments.TabbedLoaderFragment;

import sova.x.analytics.FragmentAnalytics;

/**
 * Registers with FragmentAnalytics on view creation and unregisters in onLeaveScreen. createNavigationAdapter is final, so every
 * subclass gets TabbedLoaderAdapter.
 */
public abstract class VkTabbedLoaderFragment extends TabbedLoaderFragment {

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
	public boolean isTracked() {
		// Not final, unlike onLeaveScreen, so subclasses may change whether they count as tracked.
		return FragmentAnalytics.isTracked(this);
	}

	@Override
	public boolean reportsViews() {
		return true;
	}

	@Override
	protected final ArrayAdapter createNavigationAdapter() {
		return new TabbedLoaderAdapter(getActivity());
	}

	protected final class TabbedLoaderAdapter extends AppKitFragment.NavigationSpinnerAdapter {

		public TabbedLoaderAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int i, View view3, ViewGroup viewGroup) {
			// The superclass creates or reuses the row; only its text is changed here.
			View view = super.getView(i, view3, viewGroup);

			// Runs only below API 21; from Lollipop on, the row comes back unchanged. The row
			// layout must contain android.R.id.text1, or the cast call fails.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				((TextView) view.findViewById(android.R.id.text1)).setTypeface(Font.Medium.getTypeface());

			return view;
		}

	}

}
