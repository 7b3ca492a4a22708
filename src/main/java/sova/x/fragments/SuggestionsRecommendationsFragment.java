/*
 * Fills the shared profile list with recommendations and opens a profile when a row is clicked.
 * When it is attached to any activity other than SuggestionsActivity, it also sets that activity's
 * title.
 */
package sova.x.fragments;

import android.app.Activity;

import com.vk.profile.base.BaseProfileFragment;

import java.util.List;

import sova.x.R;
import sova.x.SuggestionsActivity;
import sova.x.UserProfile;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.api.newsfeed.RecommendationsRequest;

public class SuggestionsRecommendationsFragment extends SuggestionsFragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof SuggestionsActivity))
			getActivity().setTitle(R.string.empty_find_groups);
	}

	@Override
	protected final void loadData() {
		ApiRequest2<List<UserProfile>> request = new RecommendationsRequest()
				.setCallback(new ResultListener() {
					@Override
					public void onResult(Object result) {
						List list = (List) result;
						// Appends to the list, so each retry from the error view adds its results
						// to whatever the list already holds.
						SuggestionsRecommendationsFragment.this.profiles.addAll(list);
						refreshList();
					}

					@Override
					public void onError(ApiRequest2.ApiError error) {
						showError(error.code, error.message);
					}
				});
		getActivity();
		request.exec();
	}

	@Override
	protected final void onItemClick2(long id) {
		// The id is the uid, narrowed back to int; group uids are negative.
		new BaseProfileFragment.ProfileArgs((int) id).startNow(getActivity());
	}

	@Override
	protected final String getTitle() {
		return getString(R.string.recom_groups_title);	
	}

}
