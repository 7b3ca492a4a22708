/*
 * Pages through the voters for one poll answer, with optional filter parameters. The Builder fills
 * the argument keys that the fragment later reads.
 */
package sova.x.fragments.userlist;

import android.os.Bundle;

import com.vk.api.poll.GetVoters;
import com.vk.navigation.FragmentLauncher;
import com.vk.poll.entities.PollFilterParams;

import java.util.Collections;

import sova.x.R;
import sova.x.UserProfile;
import sova.api.ApiRequest2;
import sova.api.UserListCallback;
import sova.x.data.VKList;
import sova.x.fragments.AbsUserListFragment;

public class PollVotersListFragment extends AbsUserListFragment {

    public static final class Builder extends FragmentLauncher {
        /**
         * Sets the required keys: poll, answer, owner and title.
         */
        public Builder(int pollId, int answerId, int ownerId, String title) {
            super(PollVotersListFragment.class);
            args.putInt("poll_id", pollId);
            args.putInt("answer_id", answerId);
            args.putInt("oid", ownerId);
            args.putString("title", title);
        }

        /**
         * Optional: without it, voters_count reads as 0 and the subtitle is not set.
         */
        public Builder setVotersCount(int count) {
            args.putInt("voters_count", count);
            return this;
        }

        /**
         * Optional filter, passed to GetVoters as is and null when not set.
         */
        public Builder setFilterParams(PollFilterParams params) {
            args.putParcelable("filter", params);
            return this;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int count = getArguments().getInt("voters_count");
        // For example, 5 voters selects the plural form for 5 and fills in 5, and a count of 0
        // leaves the subtitle unchanged.
        if (count > 0) {
            getToolbar().setSubtitle(getResources().getQuantityString(R.plurals.poll_voters, count, count));
        }
    }

    @Override
    protected void loadPage(int offset, int count) {
        // The single answer id is wrapped in a one-element list because GetVoters takes a list of
        // answers.
        ApiRequest2<VKList<UserProfile>> request = new GetVoters(getArguments().getInt("oid", 0), getArguments().getInt("poll_id", 0), Collections.singletonList(getArguments().getInt("answer_id", 0)), false, offset, count, (PollFilterParams) getArguments().getParcelable("filter")).setCallback(new UserListCallback(this));
        getActivity();
        this.currentRequest = request.execute();
    }
}
