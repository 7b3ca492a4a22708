/*
 * Pages through the user's blacklist. Tapping a profile sends a BlockUser request with false for
 * it, and on success the row is removed from the data and the adapter.
 */
package sova.x.fragments.userlist;

import android.app.Activity;

import sova.x.R;
import sova.x.UserProfile;
import sova.api.ApiCallback;
import sova.api.ApiRequest2;
import sova.api.UserListCallback;
import sova.x.api.account.BlockUser;
import sova.x.api.account.GetBlacklist;
import sova.x.data.VKList;
import sova.x.fragments.AbsUserListFragment;

public class BlacklistFragment extends AbsUserListFragment {
    public BlacklistFragment() {
        enableSimpleCards(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setTitle(R.string.blacklist);
        setEmptyText(R.string.blacklist_empty);
    }

    @Override
    protected void loadPage(int offset, int count) {
        // Each page is requested by offset and count, and UserListCallback hands the result to
        // this fragment.
        ApiRequest2<VKList<UserProfile>> request = new GetBlacklist(offset, count).setCallback(new UserListCallback(this));
        getActivity();
        this.currentRequest = request.exec();
    }

    @Override
    public void onProfileClicked(final UserProfile profile) {
        new BlockUser(profile.uid, false).setCallback(new ApiCallback<Boolean>(this) {
            @Override
            public void onSuccess() {
                // The index is taken before removal, since indexOf returns -1 once the profile is
                // gone and the adapter would not know which row to remove.
                int position = BlacklistFragment.this.data.indexOf(profile);
                BlacklistFragment.this.data.remove(profile);
                BlacklistFragment.this.getAdapter().notifyItemRemoved(position);
            }
        }).wrapProgress(getActivity()).exec();
    }
}
