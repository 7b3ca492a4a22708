/*
 * Loads in one request the users returned by AppsGetRequestable for the appId from the arguments
 * and hands them to showUsers.
 */
package sova.x.fragments.userlist;

import sova.x.UserProfile;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.x.api.apps.AppsGetRequestable;
import sova.x.data.VKList;
import sova.x.fragments.friends.FriendsFragment;

public class SendRequestToGameFragment extends FriendsFragment {
    public static final class Builder extends FriendsFragment.Builder {
        public Builder(int appId) {
            super(SendRequestToGameFragment.class);
            // appId is stored here, and loadUsers reads it with 0 as the default.
            this.args.putInt("appId", appId);
        }
    }

    @Override
    protected void loadUsers() {
        // There is no paging here: the full result of one request replaces the list.
        ApiRequest2<VKList<UserProfile>> request = new AppsGetRequestable(getArguments().getInt("appId", 0)).setCallback(new ApiCallback2<VKList<UserProfile>>(this) {
            @Override
            public void onResult(VKList<UserProfile> profiles) {
                SendRequestToGameFragment.this.showUsers(profiles);
            }
        });
        getActivity();
        this.currentRequest = request.execute();
    }
}
