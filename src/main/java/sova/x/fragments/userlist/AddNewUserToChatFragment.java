/*
 * Shows the user's friends minus the user ids passed through the Builder. The friends list is
 * built on a background task, profiles whose uid is among those ids are removed, and the rest go
 * to showUsers.
 */
package sova.x.fragments.userlist;

import java.util.ArrayList;
import java.util.Iterator;

import sova.x.UserProfile;
import sova.x.common.BackgroundTasks;
import sova.x.data.Friends;
import sova.x.data.VKList;
import sova.x.fragments.friends.FriendsFragment;

public class AddNewUserToChatFragment extends FriendsFragment {
    @Override
    protected void loadUsers() {
        // Final so the runnable can read it. If it is null, the loop below runs zero times and
        // every friend is shown.
        final int[] ids = getArguments().getIntArray("ids");
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                VKList<UserProfile> result = new VKList<>();
                Friends.getFriends(result);
                // The iterator's own remove is used so removal during iteration does not throw
                // ConcurrentModificationException. The cost is friends × ids comparisons.
                for (Iterator<UserProfile> it = result.iterator(); ids != null && it.hasNext(); ) {
                    UserProfile profile = it.next();
                    for (int id : ids) {
                        if (profile.uid == id) {
                            it.remove();
                            break;
                        }
                    }
                }
                showUsers(new ArrayList<UserProfile>(result));
            }
        }, 0);
    }

    public static final class Builder extends FriendsFragment.Builder {
        /**
         * Stores the ids to exclude, turns off search and then applies the defaults.
         */
        public Builder(int[] ids) {
            super(AddNewUserToChatFragment.class);
            args.putIntArray("ids", ids);
            setShowSearch(false);
            applyDefaults();
        }
    }
}
