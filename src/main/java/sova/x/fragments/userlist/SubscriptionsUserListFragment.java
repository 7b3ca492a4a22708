/*
 * Pages through the subscriptions of the uid from the arguments, with 0 used when uid is missing.
 */
package sova.x.fragments.userlist;

import sova.x.UserProfile;
import sova.api.ApiRequest2;
import sova.api.UserListCallback;
import sova.api.users.UsersGetSubscriptions;
import sova.x.data.VKList;
import sova.x.fragments.AbsUserListFragment;

public class SubscriptionsUserListFragment extends AbsUserListFragment {
    @Override
    protected void loadPage(int offset, int count) {
        ApiRequest2<VKList<UserProfile>> request = new UsersGetSubscriptions(getArguments().getInt("uid", 0), offset, count).setCallback(new UserListCallback(this));
        getActivity();
        this.currentRequest = request.execute();
    }
}
