/*
 * Loads a group's service settings, shows one radio group per service and saves the chosen levels
 * back. onAttach reads the group id and starts loading. onCreateContentView builds the radio
 * groups, and the load callback stores the result in settings and checks the matching items. The
 * save item appears once loaded is set; it maps each checked item id back to an index from 0 to 3
 * and sends these with GroupsSaveSettings. All steps rely on the index order of settings,
 * radioGroups and the id arrays.
 */
package sova.x.fragments.groupadmin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.fragments.LoaderFragment;

import sova.x.R;
import sova.api.ApiCallback;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.api.groups.GroupsGetSettings;
import sova.api.groups.GroupsSaveSettings;
import sova.x.ui.CompoundRadioGroup;
import sova.x.ui.bubble.ShadowDrawable;

/**
 * Edits seven group service settings, one radio group each. The three id arrays below are parallel
 * by index: wall, photos, videos, audios, docs, board, wiki. That order must match the values read
 * in doLoadData() and the keys written on save.
 */
public class ServicesFragment extends LoaderFragment {
	private static final int[] titleIds = new int[]{ R.string.wall, R.string.photos, R.string.videos, R.string.audios, R.string.docs, R.string.board, R.string.wiki };
	private static final int[] optionArrayIds = new int[]{ R.array.group_wall_options, R.array.group_service_options, R.array.group_service_options, R.array.group_service_options, R.array.group_service_options, R.array.group_service_options, R.array.group_service_options };
	private static final int[] descriptionArrayIds = new int[]{ R.array.group_wall_options_descriptions, R.array.group_photos_options_descriptions, R.array.group_videos_options_descriptions, R.array.group_audios_options_descriptions, R.array.group_docs_options_descriptions, R.array.group_board_options_descriptions, R.array.group_wiki_options_descriptions };
	/**
	 * Maps an option index to a view id, so option j of a group gets itemIds[j]; an options array
	 * longer than four, or a loaded value above 3, indexes past the end and throws.
	 */
	private static final int[] itemIds = new int[] { R.id.item1, R.id.item2, R.id.item3, R.id.item4 };
	/**
	 * Null until the first successful load; onCreateContentView checks it so that a view rebuilt
	 * after the data arrived shows the same selections.
	 */
	private GroupsGetSettings.Result settings;
	/**
	 * Holds one CompoundRadioGroup per service in titleIds order, and is refilled each time the
	 * content view is built.
	 */
	private ArrayList<CompoundRadioGroup> radioGroups = new ArrayList<CompoundRadioGroup>();
	int groupId;
	private int groupType;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Needs arguments to be set; getInt gives 0 when "id" is absent, and groupId is then sent
		// with both requests.
		groupId = getArguments().getInt("id");
		groupType = getArguments().getInt("type");
		startLoading();
		setHasOptionsMenu(true);
		setTitle(R.string.group_services);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, root, savedInstanceState);
		showProgress();
		applyItemStyles();
		return v;
	}

	@Override
	public final View onCreateContentView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		View v = View.inflate(getActivity(), R.layout.group_admin_services, null);
		LinearLayout c = (LinearLayout) v.findViewById(R.id.content);
		// Without clearing, a rebuilt view would append seven more groups, and showSettings and
		// save, which read indexes 0 to 6, would act on the old, detached views.
		radioGroups.clear();
		for (int i = 0; i < optionArrayIds.length; i++) {
			View grp = View.inflate(getActivity(), R.layout.form_radio_group, null);
			ViewGroup optGroup = (ViewGroup) grp.findViewById(R.id.form_field_radiogroup);
			((TextView) grp.findViewById(R.id.form_field_title)).setText(titleIds[i]);

			String[] options = getResources().getStringArray(optionArrayIds[i]);
			// Read with the same index j as options, so each descriptions array must be at least
			// as long as its options array.
			String[] descriptions = getResources().getStringArray(descriptionArrayIds[i]);
			for (int j = 0; j < options.length; j++) {
				View item = View.inflate(getActivity(), R.layout.radio_button_item, null);
				((TextView) item.findViewById(R.id.title)).setText(options[j]);
				((TextView) item.findViewById(R.id.description)).setText(descriptions[j]);

				// An empty description hides its view, so the item shows its title alone.
				if(descriptions[j].length() == 0)
					item.findViewById(R.id.description).setVisibility(TextView.GONE);

				// The view id encodes the option index: the third option gets R.id.item3, which
				// onOptionsItemSelected turns back into 2.
				item.setId(itemIds[j]);
				optGroup.addView(item);
			}
			// The cast requires the form_field_radiogroup view in form_radio_group to be a
			// CompoundRadioGroup.
			radioGroups.add((CompoundRadioGroup) optGroup);
			c.addView(grp);
		}
		// Applies data that arrived before this view was built.
		if (settings != null)
			showSettings();

		return v;
	}

	@Override
	public final void doLoadData() {
		ApiRequest2<GroupsGetSettings.Result> request = new GroupsGetSettings(groupId).setCallback(new ApiCallback2(this) {
			@Override
			public final void onSuccess(Object response) {
				GroupsGetSettings.Result result = (GroupsGetSettings.Result) response;
				settings = result;
				showSettings();
				// dataLoaded sets the loaded state, and the menu is then rebuilt so that
				// onCreateOptionsMenu adds the save item.
				ServicesFragment.this.dataLoaded();
				ServicesFragment.this.invalidateOptionsMenu();
			}
		});
		final ApiRequest2<GroupsGetSettings.Result> finalRequest = request;
		// The running request is kept in loadRequest.
		this.loadRequest = finalRequest.exec();
	}

	/** Checks the loaded settings in the radio groups of the current view. */
	private void showSettings() {
		// Each value picks an item id by index: photos = 1 checks R.id.item2 in the second group,
		// and wall = 0 checks R.id.item1 in the first.
		int[] vals = new int[]{ settings.wall, settings.photos, settings.video, settings.audio, settings.docs, settings.topics, settings.wiki};
		for (int i = 0; i < 7; i++) {
			radioGroups.get(i).setCheckedId(itemIds[vals[i]]);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// No save action exists until settings have loaded, so an unfilled form cannot be sent.
		if (!loaded)
			return;

		MenuItem save = menu.add(R.string.save);
		save.setIcon(R.drawable.ic_check_24);
		save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	}

	@Override
	public void onRefresh() {
	}

	@Override
	public final void onLeaveScreen() {
		// Leaving this screen closes the hosting activity.
		getActivity().finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		showProgress();
		// Styles are applied again because the side padding depends on the new screen width.
		applyItemStyles();
	}

	private void applyItemStyles() {
		// Every child of this container is one form group added in doLoadData().
		ViewGroup container = (ViewGroup) ((ViewGroup) content).getChildAt(0);
		for (int i = 0; i < container.getChildCount(); i++) {
			ShadowDrawable bg = new ShadowDrawable(0xFFFFFFFF, Dimens.dp(2.0F), !cardLayout);
			View child = container.getChildAt(i);
			child.setBackgroundDrawable(bg);
			// The margins are changed on the existing params object, so each child's parent must
			// use MarginLayoutParams or the cast throws.
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
			params.topMargin = Dimens.dp(3.0F);
			params.bottomMargin = Dimens.dp(2.0F);
		}
		// Horizontal padding is Dimens.dp(32.0F) when the screen width (dp) is 924 or more, otherwise zero.
		int padding = getResources().getConfiguration().screenWidthDp >= 924 ? Dimens.dp(32.0F) : 0;
		container.setPadding(padding, 0, padding, 0);
	}

	@Override
	public void onViewCreated(View v, Bundle savedState) {
		super.onViewCreated(v, savedState);
		// The back icon is set unless the "_split" argument is true.
		if (!getArguments().getBoolean("_split"))
			setNavigationIcon(R.drawable.ic_back_24);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Bundle params = new Bundle();
		// Same order as the radio groups and the values loaded in doLoadData().
		String[] varNames = new String[]{ "wall", "photos", "video", "audio", "docs", "topics", "wiki" };
		for (int i = 0; i < 7; i++) {

			int val;
			// Turns the checked view id back into an option index; the default branch sends 0 for
			// any other id, such as when nothing is checked.
			switch (radioGroups.get(i).getCheckedId()) {
				case R.id.item1:
				default:
					val = 0;
					break;
				case R.id.item2:
					val = 1;
					break;
				case R.id.item3:
					val = 2;
					break;
				case R.id.item4:
					val = 3;
					break;
			}
			// Keys follow the radio group order, e.g. the fifth group is saved under "docs".
			params.putInt(varNames[i], val);
		}
		ApiRequest2<Boolean> request = new GroupsSaveSettings(groupId, params).setCallback(new ApiCallback(getActivity()) {
			@Override
			public final void onSuccess() {
				Intent intent = new Intent("com.vkontakte.android.RELOAD_PROFILE");
				// The profile reload gets the negated group id.
				intent.putExtra("id", -groupId);
				// Only receivers that hold this permission get the broadcast.
				ServicesFragment.this.getActivity().sendBroadcast(intent, "sova.x.permission.ACCESS_DATA");
				// Returns RESULT_OK to the caller before closing.
				ServicesFragment.this.getActivity().setResult(Activity.RESULT_OK);
				ServicesFragment.this.getActivity().finish();
			}
		});
		final ApiRequest2<Boolean> finalRequest = request.wrapProgress(getActivity());
		finalRequest.exec();
		// Any selected menu item starts a save, since save is the one item this fragment adds.
		return true;
	}
}
