/*
 * Runs a video search whose results fill the inherited video list. A collapsible filter bar holds
 * duration and sort spinners and HD-only and safe-search switches. A query from search() feeds
 * createRequest through reload, which resets the loaded flag and asks the base to load again.
 * Filter widgets only record new values and set needsReload, and the reload happens when the bar
 * finishes closing, so several changes made while it is open cost one request. The instance is
 * retained, so the query and filters outlive configuration changes.
 */
package sova.x.fragments.videos;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.util.ArrayList;

import sova.x.R;
import sova.api.ApiRequest2;
import sova.api.VideoFile;
import sova.api.video.VideoSearchRequest;
import sova.x.listeners.OpenStateListener;
import sova.x.listeners.ProgressListener;
import sova.x.data.VKList;
import sova.x.fragments.Checkable2;
import sova.x.ui.ExpandableBarController;
import sova.x.ui.layout.ExpandableBarLayout;

public class SearchVideoListFragment extends AbsVideoListFragment implements Checkable2 {

	/**
	 * Builds a search fragment with pull-to-refresh turned off and the select flag stored in its
	 * arguments.
	 */
	public static SearchVideoListFragment newInstance(boolean select){
		final Bundle bundle = new Bundle();
		bundle.putBoolean("select", select);
		bundle.putBoolean("searchMode", true);
		final SearchVideoListFragment fragment = new SearchVideoListFragment();
		fragment.setRefreshEnabled(false);
		fragment.setArguments(bundle);
		return fragment;
	}

	String query;
	boolean hdOnly;
	boolean safeSearch = true;
	/**
	 * These defaults match the first spinner items: duration is position 0, and sort position 0
	 * maps to 2, so the spinners' first selection callbacks leave needsReload unset.
	 */
	int duration;
	int sortOrder = 2;
	boolean needsReload;

	View searchIcon;
	ExpandableBarLayout expandableBar;
	ExpandableBarController controller;

	final SearchControlListener controlListener = new SearchControlListener();

	public SearchVideoListFragment() {
		setRetainInstance(true);
	}

	@Override
	protected final int getLayoutResId() {
		return R.layout.video_search;
	}

	public final void setController(final ExpandableBarController controller) {
		this.controller = controller;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Before any search the empty view explains searching, and showEmptyState later switches
		// it to the no-results text.
		setEmptyText(R.string.news_search_explain);
	}

	@Override
	protected final void showEmptyState() {
		super.showEmptyState();
		setEmptyText(R.string.nothing_found);
	}

	@Override
	@NonNull
	protected final ApiRequest2<VKList<VideoFile>> createRequest(final int offset, final int count) {
		return new VideoSearchRequest(query, offset, count, hdOnly, duration, safeSearch, sortOrder);
	}

	/** The list loads only for a query: the base's first load at creation finds none. */
	@Override
	protected final void doLoadData() {
		if (query != null && query.length() > 0) super.doLoadData();
	}

	public final void reload() {
		// Clearing loaded lets the base load again from the start, and with no query nothing
		// happens, so filter changes before the first search never send a request.
		if (query == null || query.length() == 0) return;
		loaded = false;
		doLoadData();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Feeds the base an empty result so the screen starts without items until the first query.
		onDataLoaded(new ArrayList<VideoFile>(), false);

		searchIcon = view.findViewById(R.id.search_icon);
		expandableBar = (ExpandableBarLayout) view.findViewById(R.id.expandable);
		expandableBar.setProgressListener(controlListener);
		expandableBar.setOpenListener(controlListener);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.video_search_length, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner durationSpinner = (Spinner) expandableBar.findViewById(R.id.duration_spinner);
		durationSpinner.setAdapter(adapter);

		adapter = ArrayAdapter.createFromResource(getActivity(), R.array.video_search_sort_options, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner sortSpinner = (Spinner) expandableBar.findViewById(R.id.sort_spinner);
		sortSpinner.setAdapter(adapter);

		((CompoundButton) expandableBar.findViewById(R.id.hd_only)).setOnCheckedChangeListener(controlListener);
		((CompoundButton) expandableBar.findViewById(R.id.safe_search)).setOnCheckedChangeListener(controlListener);

		durationSpinner.setOnItemSelectedListener(controlListener);
		sortSpinner.setOnItemSelectedListener(controlListener);
	}

	public final void search(final String query){
		// Drops any request still running for the previous query before the new one is issued.
		if (currentRequest != null) {
			currentRequest.cancel();
			currentRequest = null;
		}
		this.query = query;
		reload();
	}

	@Override
	public final void onRefresh() {
		super.onRefresh();
		controller.collapse();
	}

	public final void clearSearch(){
		data.clear();
		query = null;
		updateList();
		// The loaded flag is reset after the list is redrawn so the next search loads from scratch.
		loaded = false;
	}

	public final boolean collapseBar() {
		// Returns false when the bar is not built yet or is already closed, and true only when
		// this call closed it; isChecked passes that result on.
		if (expandableBar == null || !expandableBar.isOpen()) return false;
		expandableBar.close();
		return true;
	}

	@Override
	protected final String getSectionName() {
		return "search";
	}

	@Override
	public final boolean isChecked() {
		return collapseBar();
	}

	private final class SearchControlListener implements
			AdapterView.OnItemSelectedListener,
			CompoundButton.OnCheckedChangeListener,
			OpenStateListener,
			ProgressListener {

		@Override
		public final void onOpenStateChanged(final boolean opening) {
			// Runs the deferred reload only when the bar is closing, once for each batch of filter
			// changes.
			if (needsReload && !opening) {
				needsReload = false;
				reload();
			}
		}

		@Override
		public final void onProgress(final float progress) {
			// Rotates the search icon with the bar's open progress, so a progress of 0.5 gives 90
			// degrees.
			searchIcon.setRotation(180 * progress);
		}

		@Override
		public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			switch (buttonView.getId()) {
				case R.id.hd_only:
					// Returning early on an unchanged value keeps a repeated callback from forcing
					// a reload, and other buttons are ignored.
					if (hdOnly == isChecked) return;
					hdOnly = isChecked;
					break;
				case R.id.safe_search:
					if (safeSearch == isChecked) return;
					safeSearch = isChecked;
					break;
				default:
					return;
			}
			needsReload = true;
		}

		@Override
		public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			switch (parent.getId()) {
				case R.id.duration_spinner:
					// The duration is the spinner position itself, while for sort, position 0 maps
					// to 2, 1 to 0 and 2 to 1, so picking the first sort item keeps the default
					// and flags nothing.
					if (duration == position) return;
					duration = position;
					break;
				case R.id.sort_spinner:
					// maps spinner position to the request's sort order
					final int sort = new int[]{2, 0, 1}[position];
					if (sort == sortOrder) return;
					sortOrder = sort;
					break;
				default:
					return;
			}
			needsReload = true;
		}

		@Override
		public final void onNothingSelected(final AdapterView<?> adapterView) {

		}

	}

}
