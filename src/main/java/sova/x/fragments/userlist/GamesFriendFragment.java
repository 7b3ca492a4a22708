/*
 * Shows a fixed list of users passed in the arguments, with no network request, and puts their
 * count in the toolbar subtitle.
 */
package sova.x.fragments.userlist;

import android.os.Bundle;
import android.os.Parcelable;

import com.vk.navigation.FragmentLauncher;

import java.util.ArrayList;

import sova.x.R;
import sova.x.UserProfile;
import sova.x.fragments.AbsUserListFragment;

public class GamesFriendFragment extends AbsUserListFragment {
    private ArrayList<UserProfile> players;

    public static final class Builder extends FragmentLauncher {
        public Builder(ArrayList<UserProfile> users) {
            super(GamesFriendFragment.class);
            args.putParcelableArrayList("users", users);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parcelables from the arguments are converted to UserProfile once, when the fragment
        // is created.
        this.players = toUserProfiles(getArguments().getParcelableArrayList("users"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The player count both chooses the plural form and fills its number, so 3 players selects
        // and shows the form for 3.
        getToolbar().setSubtitle(getActivity().getResources().getQuantityString(R.plurals.games_friends_played, this.players.size(), new Object[]{Integer.valueOf(this.players.size())}));
    }

    @Override
    protected void loadPage(int offset, int count) {
        // Rebuilt from the arguments if the list is still null when a page is requested.
        if (this.players == null) {
            this.players = toUserProfiles(getArguments().getParcelableArrayList("users"));
        }
        enableStableIds(false);
        // The whole list is delivered in one call, whatever offset and count are.
        onDataLoaded(this.players);
    }

    /**
     * Casts each element to UserProfile in order; a null input returns null.
     */
    private static ArrayList<UserProfile> toUserProfiles(ArrayList<? extends Parcelable> profiles) {
        if (profiles == null) {
            return null;
        }
        ArrayList<UserProfile> profiles1 = new ArrayList<>(profiles.size());
        for (Parcelable up : profiles) {
            profiles1.add((UserProfile) up);
        }
        return profiles1;
    }
}
