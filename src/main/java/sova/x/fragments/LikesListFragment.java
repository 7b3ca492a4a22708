/*
 * A "liked by" list: its title is set once it is attached to an activity, and its Builder puts the
 * owner id, item id and like type into the arguments under "oid", "item_id" and "ltype".
 */
package sova.x.fragments;

import android.app.Activity;

import com.vk.navigation.FragmentLauncher;

import sova.x.R;
import sova.x.api.wall.LikesGetList;
import sova.x.fragments.userlist.LikesUserListFragment;

/**
 * The people who like an item (likes.getList of its type, owner and id).
 */
public class LikesListFragment extends LikesUserListFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setTitle(activity.getString(R.string.liked_by));
    }

    public static class Builder extends FragmentLauncher {

        public Builder(int ownerId, int itemId) {
            super(LikesListFragment.class);
            args.putInt("oid", ownerId);
            args.putInt("item_id", itemId);
            args.putSerializable("ltype", LikesGetList.Type.POST);
        }

        /**
         * Overwrites the POST type the constructor stored under the same key, and returns the
         * builder for chaining.
         */
        public Builder setType(LikesGetList.Type type) {
            args.putSerializable("ltype", type);
            return this;
        }
    }
}
