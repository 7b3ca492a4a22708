/*
 * Newsfeed variant of FilterListFragment. It supplies the newsfeed filter list and the unban title
 * strings, and removes an entry by sending a DeleteBanRequest for the user's uid.
 */
package sova.x.fragments;

import sova.x.R;
import sova.x.UserProfile;
import sova.api.ApiCallback;
import sova.api.ApiRequest2;
import sova.x.api.filters.UserFilterList;
import sova.x.api.newsfeed.DeleteBanRequest;

public class NewsfeedFilterListFragment extends FilterListFragment {
    @Override
    protected final UserFilterList getFilterList() {
        return UserFilterList.forNewsfeed();
    }

    @Override
    protected final void onRemove(final UserProfile user) {
        // The profile leaves the list only in onSuccess, so a failed request keeps it shown.
        ApiRequest2<Boolean> request = new DeleteBanRequest(user.uid).setCallback(new ApiCallback(this) {
            @Override
            public final void onSuccess() {
                NewsfeedFilterListFragment.this.removeProfile(user);
            }
        }).wrapProgress(getActivity());
        getActivity();
        request.execute();
    }

    @Override
    protected final int getUnbanUserTitleRes() {
        return R.string.news_unbanned_user;
    }

    @Override
    protected final int getUnbanGroupTitleRes() {
        return R.string.news_unbanned_group;
    }
}
