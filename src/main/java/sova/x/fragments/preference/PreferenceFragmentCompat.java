/*
 * Hosts support-library preferences in a framework Fragment. onCreate makes a themed context and a
 * PreferenceManager that reports clicks back here, and onCreateView builds the RecyclerView from
 * an inflater cloned into that theme. A screen may be set before or after the view exists:
 * havePrefs records that a screen was set, initDone that the view is ready, and bindPreferences
 * runs once both hold. onDestroyView detaches the screen and resets initDone, so a recreated view
 * binds again. Subclasses adjust the behaviour through the bind and unbind hooks and the onCreate
 * factories.
 */
package sova.x.fragments.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.XmlRes;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A preference screen (support-v7 Preference objects) hosted in a framework Fragment, which is
 * what FragmentLauncher opens. The list is a RecyclerView over a PreferenceGroupAdapter.
 */
public abstract class PreferenceFragmentCompat extends Fragment implements PreferenceManager.OnPreferenceTreeClickListener {

	private PreferenceManager preferenceManager;
	private Context themedContext;
	private RecyclerView list;
	private boolean havePrefs;
	private boolean initDone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The PreferenceThemeOverlay style supplies the theme attributes that the support
		// preference layouts read.
		themedContext = new ContextThemeWrapper(getActivity(), android.support.v7.preference.R.style.PreferenceThemeOverlay);
		preferenceManager = new PreferenceManager(themedContext);
		// Clicks on any preference in the tree are routed to onPreferenceTreeClick.
		preferenceManager.setOnPreferenceTreeClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is cloned into the themed context, so everything it inflates uses the
		// overlay theme.
		list = onCreateRecyclerView(inflater.cloneInContext(themedContext), container, savedInstanceState);
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A screen set earlier, for example by addPreferencesFromResource in a subclass's
		// onCreate, is bound now that the list exists.
		if (havePrefs) {
			bindPreferences();
		}
		initDone = true;
	}

	@Override
	public void onDestroyView() {
		// Only a screen that was set gets detached, and the unbind hook runs only in that case.
		if (havePrefs && getPreferenceScreen() != null) {
			getPreferenceScreen().onDetached();
			onUnbindPreferences();
		}
		list = null;
		// Reset so that a setPreferenceScreen call between two views only records havePrefs; the
		// next onViewCreated then does the binding.
		initDone = false;
		super.onDestroyView();
	}

	public PreferenceManager getPreferenceManager() {
		return preferenceManager;
	}

	public PreferenceScreen getPreferenceScreen() {
		return preferenceManager.getPreferenceScreen();
	}

	public void setPreferenceScreen(PreferenceScreen screen) {
		// setPreferences returns false when the screen is unchanged, so setting the same screen
		// again does not rebind, and a null screen never sets havePrefs.
		if (preferenceManager.setPreferences(screen) && screen != null) {
			havePrefs = true;
			if (initDone) {
				bindPreferences();
			}
		}
	}

	public void addPreferencesFromResource(@XmlRes int preferencesResId) {
		// The current screen is passed as the root, so a second call adds its preferences to the
		// existing screen.
		setPreferenceScreen(preferenceManager.inflateFromResource(themedContext, preferencesResId, getPreferenceScreen()));
	}

	public Preference findPreference(CharSequence key) {
		return preferenceManager.findPreference(key);
	}

	public final RecyclerView getListView() {
		return list;
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		// Subclasses override this to handle clicks; the default returns false and leaves every
		// click unhandled here.
		return false;
	}

	private void bindPreferences() {
		PreferenceScreen screen = getPreferenceScreen();
		// Without a screen or a list, nothing is attached, but onBindPreferences still runs.
		if (screen != null && list != null) {
			list.setAdapter(onCreateAdapter(screen));
			screen.onAttached();
		}
		onBindPreferences();
	}

	/** Called once the list shows the screen's preferences. */
	protected void onBindPreferences() {
	}

	/** Called when the list stops showing them. */
	protected void onUnbindPreferences() {
	}

	public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		RecyclerView recyclerView = new RecyclerView(inflater.getContext());
		recyclerView.setLayoutManager(onCreateLayoutManager());
		return recyclerView;
	}

	public RecyclerView.LayoutManager onCreateLayoutManager() {
		// By default the list is a plain vertical linear list.
		return new LinearLayoutManager(getActivity());
	}

	protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen screen) {
		return new PreferenceGroupAdapter(screen);
	}
}
