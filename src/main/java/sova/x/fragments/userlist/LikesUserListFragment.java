/*
 * Pages through the users who liked an item, with every filter read from the arguments.
 */
package sova.x.fragments.userlist;

import sova.x.UserProfile;
import sova.api.ApiRequest2;
import sova.api.UserListCallback;
import sova.x.api.wall.LikesGetList;
import sova.x.data.VKList;
import sova.x.fragments.AbsUserListFragment;

public class LikesUserListFragment extends AbsUserListFragment {
    @Override
    protected void loadPage(int offset, int count) {
        // Missing int arguments default to 0 and a missing friends_only reads as false. The two
        // types and the filter string can be null when absent.
        ApiRequest2<VKList<UserProfile>> request = new LikesGetList((LikesGetList.Type) getArguments().getSerializable("ltype"), (LikesGetList.Type) getArguments().getSerializable("lptype"), getArguments().getInt("oid", 0), getArguments().getInt("item_id", 0), offset, count, getArguments().getBoolean("friends_only"), getArguments().getString("filter")).setCallback(new UserListCallback(this));
        getActivity();
        this.currentRequest = request.execute();
    }
}
