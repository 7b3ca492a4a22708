/*
 * Base grid fragment for lists of UserProfile items. On attach it takes an optional title from its
 * arguments, and once the activity exists it starts loading unless autoload is turned off. It
 * builds a UserAdapter whose holders route clicks back to the fragment: the item click listener
 * opens the profile screen, and the action click listener calls onProfileClicked, which does
 * nothing here. Subclasses choose stable ids and the simple card style through the two enable
 * methods.
 */
package sova.x.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.vk.profile.base.BaseProfileFragment;

import me.brasavel.appkit.utils.Dimens;

import sova.x.UserProfile;
import sova.x.callbacks.Callback;
import sova.x.fragments.base.GridFragment;
import sova.ui.holder.BaseHolder;
import sova.x.ui.holder.ProfileHolder;

public abstract class AbsUserListFragment extends GridFragment<UserProfile>
{
	private boolean hasStableIds;
	private boolean useSimpleCards;

	private Callback<UserProfile> profileClickHandler=new Callback<UserProfile>(){
		@Override
		public final void run(UserProfile u){
			onProfileClicked(u);
		}
	};

    private Callback<UserProfile> profileLongClickHandler=new Callback<UserProfile>() { @Override public final void run(UserProfile u) { openProfile(u); } };

	public AbsUserListFragment()
	{
		super(50);
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		Bundle args=getArguments();
		if(args!=null && args.containsKey("title")){
			setTitle(args.getString("title"));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		Bundle args=getArguments();
		// Autoloading is skipped only when the arguments carry no_autoload set to true; with no
		// arguments it always runs.
		if(args==null || !args.getBoolean("no_autoload"))
		{
			// загружаем данные, если они ещё не загружены
			if(!loaded){
				startLoading();
				// Return here so that dataLoaded() runs only for data that was already loaded.
				return;
			}
			dataLoaded();
		}
	}

	public void onProfileClicked(UserProfile profile){}

	/**
	 * открывает профиль пользователя
	 * @param profile - пользователь, с которым производится действие
	 */
	public void openProfile(UserProfile profile) {
        new BaseProfileFragment.ProfileArgs(profile.uid).open(getActivity());
	}

	@Override
	protected final ItemAdapter<?> createAdapter(){
		// hasStableIds is read only here, so enableStableIds must be called before the grid
		// creates its adapter to take effect.
		ItemAdapter adapter=new UserAdapter();
		adapter.setHasStableIds(hasStableIds);
		return adapter;
	}

	@Override
	protected int getSpanCount(){
		if(list!=null){
			int width=list.getWidth();
			if(width>0){
				int availableWidth=width-(list.getPaddingLeft()+list.getPaddingRight());
				// On screens of 600 or more the column width is 160 dp on tablets and 270 dp
				// otherwise; below that the divisor is the available width itself, giving one
				// column. For example, if Dimens.dp(160) came to 320 pixels, 1080 available pixels
				// would give 3 columns.
				return availableWidth/(screenWidth>=600 ? Dimens.dp(isTablet ? 160.0f : 270.0f) : availableWidth);
			}
		}
		return 1;
	}

	protected final void enableStableIds(boolean enable){
		hasStableIds=enable;
	}

	protected final void enableSimpleCards(boolean enable){
		useSimpleCards=enable;
	}

	protected ProfileHolder<UserProfile> createCardHolder(ViewGroup parent){
		if(useSimpleCards)
			return ProfileHolder.createSimple(parent);
		return ProfileHolder.createDefault(parent);
	}

	protected final class UserAdapter extends GridFragment<UserProfile>.ItemAdapter<BaseHolder<UserProfile>>{
		@Override
		public long getItemId(int position){
			return data.get(position).uid;
		}

		@Override
		public String getImageURL(int position, int imageIndex) {
			return data.get(position).photo;
		}

		@Override
		public BaseHolder<UserProfile> onCreateViewHolder(ViewGroup parent, int viewType) {
			return createCardHolder(parent).setActionClickListener(profileClickHandler).setItemClickListener(profileLongClickHandler);
		}

		@Override
		public int getImageCountForItem(int position) {
			return 1;
		}
	}
}
