/*
 * Edits which sections (wall, links, photos and so on) a group has switched on, shown as a column
 * of checkboxes. On attach it reads the group id and type and starts loading. doLoadData fetches
 * GroupsGetSettings, ticks each box, marks the data loaded and rebuilds the menu, which only then
 * has a save action. Selecting a menu item reads every box into a bundle of 0/1 ints keyed by API
 * names and sends GroupsSaveSettings; on success it broadcasts a profile reload and finishes the
 * activity with RESULT_OK.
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
import android.widget.CheckBox;

import java.util.Arrays;
import java.util.List;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.fragments.LoaderFragment;

import sova.x.R;
import sova.api.ApiCallback;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.api.groups.GroupsGetSettings;
import sova.api.groups.GroupsSaveSettings;
import sova.x.ui.bubble.ShadowDrawable;

public class PublicServicesFragment extends LoaderFragment{
	/**
	 * Matched by index with serviceKeys, so both must keep the same order and length (nine each).
	 */
	private static final int[] serviceViewIds={
			R.id.group_service_wall,
			R.id.group_service_links,
			R.id.group_service_photos,
			R.id.group_service_videos,
			R.id.group_service_audios,
			R.id.group_service_board,
			R.id.group_service_events,
			R.id.group_service_places,
			R.id.group_service_contacts
	};

	int groupId;
	private int groupType;
	private GroupsGetSettings.Result settings;
	private View contentView;
	/**
	 * The API keys don't all match the view names: the board box saves as "topics", videos as
	 * "video" and audios as "audio".
	 */
	private List<String> serviceKeys=Arrays.asList("wall", "links", "photos", "video", "audio", "topics", "events", "places", "contacts");

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		groupId=getArguments().getInt("id");
		groupType=getArguments().getInt("type");
		startLoading();
		setHasOptionsMenu(true);
		setTitle(R.string.group_services);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view=super.onCreateView(inflater, container, savedInstanceState);
		content.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		showProgress();
		styleServiceButtons();
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// While settings aren't loaded, no save item is added, so boxes that were never filled
		// can't be submitted; invalidateOptionsMenu() after loading calls this again.
		if(!loaded)
			return;
		MenuItem saveItem=menu.add(R.string.save);
		saveItem.setIcon(R.drawable.ic_check_24);
		saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		contentView=View.inflate(getActivity(), R.layout.group_admin_services_public, null);
		return contentView;
	}

	@Override
	public void onRefresh(){}

	@Override
	public final void doLoadData(){
		ApiRequest2<GroupsGetSettings.Result> req=new GroupsGetSettings(groupId).setCallback(new ApiCallback2(this){
			@Override
			public void onResult(Object obj){
				settings=(GroupsGetSettings.Result) obj;
				// If the view doesn't exist yet, no box is ticked, but settings is still stored
				// and the data is still marked loaded.
				if(contentView != null){
					// Same order as serviceKeys and serviceViewIds
					boolean[] values={settings.wall == 1, settings.links==1, settings.photos==1, settings.video==1, settings.audio==1,  settings.topics==1,  settings.events==1,  settings.places==1,  settings.contacts==1};
					for(int i=0;i<serviceKeys.size();i++){
						((CheckBox)contentView.findViewById(serviceViewIds[i])).setChecked(values[i]);
					}
				}
				PublicServicesFragment.this.dataLoaded();
				PublicServicesFragment.this.invalidateOptionsMenu();
			}
		});
		getActivity();
		loadRequest=req.exec();
	}

	@Override
	public final void onLeaveScreen(){
		// Leaving this screen finishes the whole hosting activity, not just the fragment.
		getActivity().finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		showProgress();
		// The buttons are restyled after every configuration change, right after showProgress().
		styleServiceButtons();
	}

	private void styleServiceButtons(){
		// Expects the first child of content to be the table whose direct children are the service
		// cards; each card gets its own white ShadowDrawable and fixed top and bottom margins.
		ViewGroup tbl=(ViewGroup) ((ViewGroup) content).getChildAt(0);
		for(int i=0;i<tbl.getChildCount();i++){
			getResources();
			ShadowDrawable d=new ShadowDrawable(0xFFFFFFFF, Dimens.dp(2.0f), !cardLayout);
			View v=tbl.getChildAt(i);
			v.setBackgroundDrawable(d);
			ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams) v.getLayoutParams();
			lp.topMargin= Dimens.dp(3.0f);
			lp.bottomMargin= Dimens.dp(2.0f);
		}
		int spacing=0;
		// Side padding is Dimens.dp(32.0f) only when the screen width (dp) is at least 924, and zero otherwise.
		int sdpW=getResources().getConfiguration().screenWidthDp;
		if(sdpW>=924)
			spacing= Dimens.dp(32.0f);
		tbl.setPadding(spacing, 0, spacing, 0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		if(!getArguments().getBoolean("_split"))
			setNavigationIcon(R.drawable.ic_back_24);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		Bundle args=new Bundle();
		for(int i=0;i<serviceKeys.size();i++){
			CheckBox cb=(CheckBox)contentView.findViewById(serviceViewIds[i]);
			boolean checked=cb.isChecked();
			// E.g. a ticked photos box adds "photos"=1, and an unticked one adds "photos"=0.
			args.putInt(serviceKeys.get(i), checked ? 1 : 0);
		}
		ApiRequest2<Boolean> req=new GroupsSaveSettings(groupId, args).setCallback(new ApiCallback(getActivity()){
			@Override
			public void onSuccess(){
				Intent intent=new Intent("com.vkontakte.android.RELOAD_PROFILE");
				// The reload broadcast carries the group id negated, e.g. group 42 is sent as -42,
				// and reaches only receivers holding the named permission.
				intent.putExtra("id", -groupId);
				getActivity().sendBroadcast(intent, "sova.x.permission.ACCESS_DATA");

				// The result is set and the activity finished only in onSuccess.
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		}).wrapProgress(getActivity());
		getActivity();
		req.exec();
		return true;
	}
}
