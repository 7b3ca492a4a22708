/*
 * Supplies RequestListFragment with the title, a fixed request for the bookmarked people and a row
 * holder borrowed from FriendsFragment. Each bound row opens that person's profile when tapped.
 */
package sova.x.fragments.fave;

import android.view.View;
import android.view.ViewGroup;

import com.vk.profile.base.BaseProfileFragment;

import sova.api.ApiRequest2;
import sova.x.R;
import sova.x.fragments.RequestListFragment;
import sova.x.UserProfile;
import sova.x.api.e.FaveGetUsersRequest;
import sova.x.data.VKList;
import sova.x.fragments.friends.FriendsFragment;

/**
 * The menu's bookmarks screen, in its plainest form: the people in the user's bookmarks (fave.getUsers); a tap opens the
 * person's profile.
 */
public class FaveFragment extends RequestListFragment<UserProfile, FriendsFragment.UserRowHolder> {

    @Override
    protected int getTitleId() {
        return R.string.menu_fave;
    }

    @Override
    protected ApiRequest2<VKList<UserProfile>> createRequest() {
        return new FaveGetUsersRequest(0, 100);
    }

    @Override
    protected FriendsFragment.UserRowHolder createHolder(ViewGroup parent) {
        return new FriendsFragment.UserRowHolder(parent);
    }

    @Override
    protected void bindHolder(FriendsFragment.UserRowHolder holder, final UserProfile user) {
        holder.bind(user);
        // The listener is set on every bind, so a recycled row opens the profile of the person it
        // now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BaseProfileFragment.ProfileArgs(user.uid).open(getActivity());
            }
        });
    }
}
