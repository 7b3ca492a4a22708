/*
 * Pages through the followers of the uid from the arguments, with 0 used when uid is missing.
 */
package sova.x.fragments.userlist;

import sova.x.UserProfile;
import sova.api.ApiRequest2;
import sova.api.UserListCallback;
import sova.api.users.GetFollowersMethod;
import sova.x.data.VKList;
import sova.x.fragments.AbsUserListFragment;

public class FollowersListFragment extends AbsUserListFragment {
    @Override
    protected void loadPage(int offset, int count) {
        ApiRequest2<VKList<UserProfile>> request = new GetFollowersMethod(getArguments().getInt("uid", 0), offset, count).setCallback(new UserListCallback(this));
        getActivity();
        this.currentRequest = request.execute();
    }
}
