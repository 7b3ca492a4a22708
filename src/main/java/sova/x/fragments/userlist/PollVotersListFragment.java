package sova.x.fragments.userlist;

import sova.x.UserProfile;
import sova.api.ApiRequest2;
import sova.api.UserListCallback;
import sova.x.api.polls.PollsGetVoters;
import sova.x.data.VKList;
import sova.x.fragments.AbsUserListFragment;

public class PollVotersListFragment extends AbsUserListFragment {
    @Override
    protected void loadPage(int offset, int count) {
        // Missing owner, poll or answer ids default to 0; pages append through UserListCallback.
        ApiRequest2<VKList<UserProfile>> request = new PollsGetVoters(getArguments().getInt("oid", 0), getArguments().getInt("poll_id", 0), getArguments().getInt("answer_id", 0), offset, count).setCallback(new UserListCallback(this));
        getActivity();
        this.currentRequest = request.execute();
    }
}
