package sova.x.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vk.core.ui.Font;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.fragments.AppKitFragment;
import me.brasavel.appkit.fragments.BaseRecyclerFragment;

import sova.x.R;
import sova.x.analytics.FragmentAnalytics;

/**
 * Recycler base that registers with FragmentAnalytics once its view exists and unregisters in onLeaveScreen.
 */
public abstract class VKRecyclerFragment<T> extends BaseRecyclerFragment<T> {

	private boolean autoLoad = true;
	/** The screen may start loading: a host that shows it as one of its tabs readies it (setReady). */
	protected boolean ready;

	public VKRecyclerFragment(int layoutRes) {
		super(layoutRes);
	}

	public VKRecyclerFragment(int layoutRes, int sidePadding) {
		super(layoutRes, sidePadding);
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	/**
	 * On (the default), the first page loads once the activity is created, unless the arguments say
	 * "no_autoload"; off, the screen starts loading itself (startLoading()).
	 */
	protected void setAutoLoad(boolean autoLoad) {
		this.autoLoad = autoLoad;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (autoLoad && !loaded && (getArguments() == null || !getArguments().getBoolean("no_autoload"))) {
			startLoading();
		}
	}

	/** A failed load ends the loading, so startLoading() (the error view's retry) can start it again. */
	@Override
	public void onError(CharSequence message) {
		loading = false;
		super.onError(message);
	}

	/** Loads the first page, unless a page is loading already. */
	@Override
	public void startLoading() {
		if (!loading) {
			super.startLoading();
		}
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateContentView(inflater, container, savedInstanceState);

		list.setPadding(0, Dimens.dp(8.0F), 0, Dimens.dp(8.0F));
		list.setSelector(R.drawable.highlight);

		refreshLayout.setColorSchemeResources(R.color.header_blue);

		return rootView;
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		// Registration follows super.onViewCreated, so the base finishes its own view setup first.
		FragmentAnalytics.register(this, getToolbar());
	}

	@Override
	public void onLeaveScreen() {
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

	@Override
	protected ArrayAdapter createNavigationAdapter() {
		return new RecyclerListAdapter(getActivity());
	}

	protected final class RecyclerListAdapter extends AppKitFragment.NavigationSpinnerAdapter {

		public RecyclerListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			// Below API 21 the text1 label gets the medium font explicitly. On newer versions the
			// view from super is returned unchanged.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				((TextView) view.findViewById(android.R.id.text1)).setTypeface(Font.Medium.getTypeface());

			return view;
		}

	}

}
