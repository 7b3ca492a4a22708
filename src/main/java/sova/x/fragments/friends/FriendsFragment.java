/*
 * Loads a list of users, by default the signed-in user's friends, and shows them in a RecyclerView
 * whose rows act according to the launch arguments. Without "pick", a tap opens the profile; with
 * "pick" alone, a tap returns that user and closes; with "multi" as well, a tap toggles the user
 * in "selected_ids", which the fragment rewrites in its own arguments. Whenever the list is shown
 * or the selection changes in multi mode, the activity result is set to the loaded users whose ids
 * are selected, so leaving returns the current selection. The pending request sits in
 * currentRequest so onDestroy can cancel it.
 */
package sova.x.fragments.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.api.friends.FriendsGetRequest;
import com.vk.common.VkPaginationList;
import com.vk.core.util.Screen;
import com.vk.navigation.FragmentLauncher;
import com.vk.profile.base.BaseProfileFragment;
import com.vk.imageloader.view.VKCircleImageView;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.fragments.LoaderFragment;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.R;
import sova.x.ViewUtils;
import sova.x.UserProfile;

/**
 * The menu's friends screen: the signed-in user's friends (friends.get), one row each with photo and name; a tap opens
 * the friend's profile. Subclasses
 * list other users through loadUsers/showUsers.
 */
public class FriendsFragment extends LoaderFragment {

    /**
     * The users currently shown; replaced wholesale by showUsers.
     */
    private final ArrayList<UserProfile> friends = new ArrayList<>();
    private final FriendsAdapter adapter = new FriendsAdapter();
    /**
     * Protected so a subclass's loadUsers can store its own request here for onDestroy to cancel.
     */
    protected ApiRequest2 currentRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A title from the arguments wins over the default friends title; missing arguments also
        // give the default.
        if (getArguments() != null && getArguments().getString("title") != null) {
            setTitle(getArguments().getString("title"));
        } else {
            setTitle(R.string.friends);
        }
        startLoading();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    protected void doLoadData() {
        loadUsers();
    }

    /** Loads the users to list and hands them to showUsers; by default the signed-in user's friends. */
    protected void loadUsers() {
        currentRequest = new FriendsGetRequest(0, 0).setCallback(new ResultListener<VkPaginationList<? extends UserProfile>>() {
            @Override
            public void onResult(VkPaginationList<? extends UserProfile> result) {
                // Cleared before the list is shown, so onDestroy won't cancel a finished request.
                currentRequest = null;
                showUsers(result.getItems());
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                currentRequest = null;
                FriendsFragment.this.onError(error.message);
            }
        }).exec();
    }

    /** Shows these users as the list (on the main thread, whichever thread hands them over). */
    protected void showUsers(final List<? extends UserProfile> users) {
        // Off the main thread, the same call is reposted to it and this one returns, so the list
        // and adapter are touched only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ViewUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUsers(users);
                }
            });
            return;
        }
        friends.clear();
        friends.addAll(users);
        adapter.notifyDataSetChanged();
        // Only a multi-select picker with a selection sets a result here, so leaving without a tap
        // still hands back the starting users.
        int[] ids = getArguments() != null && getArguments().getBoolean("multi") ? getArguments().getIntArray("selected_ids") : null;
        if (ids != null && getActivity() != null) {
            ArrayList<UserProfile> result = new ArrayList<>();
            // Keeps the list's order, not the ids' order: for ids [9, 4] and friends [4, 5, 9] the
            // result is [4, 9]. An id with no loaded friend is left out.
            for (UserProfile u : friends) for (int id : ids) if (id == u.uid) result.add(u);
            getActivity().setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("result", result));
        }
        // Marks the load finished whether or not a result was set.
        dataLoaded();
    }

    /** A picker (setAddToChatMode) hands the tapped user back to its opener under "result" and closes. */
    private void pick(UserProfile user) {
        ArrayList<UserProfile> result = new ArrayList<>();
        result.add(user);
        // Always a single user, under the same extra that multi-select uses.
        getActivity().setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("result", result));
        getActivity().finish();
    }

    /**
     * A multi-select picker (multiSelect) marks or unmarks the tapped user; the marked users, starting with
     * setSelectedIds, are what it hands back under "result" when the user leaves it.
     */
    private void toggle(UserProfile user) {
        int[] ids = getArguments().getIntArray("selected_ids");
        ArrayList<Integer> selected = new ArrayList<>();
        // Copies the selection without the tapped user.
        if (ids != null) for (int id : ids) if (id != user.uid) selected.add(id);
        // If nothing was removed, the user was not marked, so it is added: for [5, 7], tapping 9
        // gives [5, 7, 9] and tapping 7 gives [5]. With no starting ids, the user is simply added.
        if (ids == null || selected.size() == ids.length) selected.add(user.uid);
        ArrayList<UserProfile> result = new ArrayList<>();
        int[] newIds = new int[selected.size()];
        for (int i = 0; i < newIds.length; i++) newIds[i] = selected.get(i);
        for (UserProfile u : friends) if (selected.contains(u.uid)) result.add(u);
        // The new selection is written back into the arguments, which the adapter and later
        // toggles read.
        getArguments().putIntArray("selected_ids", newIds);
        getActivity().setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("result", result));
        // A full refresh so every row's mark is redrawn.
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens a friends list: new Builder().build().createIntent(context) or startNow(context). setAddToChatMode(): a tap picks the
     * user (see pick). setShowSearch/applyDefaults keep the list as it is: it has no search bar.
     */
    public static class Builder extends FragmentLauncher {
        public Builder() {
            this(FriendsFragment.class);
        }

        protected Builder(Class<? extends FriendsFragment> fragment) {
            super(fragment);
        }

        public Builder setAddToChatMode() {
            args.putBoolean("pick", true);
            return this;
        }

        public Builder setShowSearch(boolean show) {
            args.putBoolean("show_search", show);
            return this;
        }

        public Builder applyDefaults() {
            return this;
        }

        public Builder setShowAll(boolean show) {
            args.putBoolean("show_all", show);
            return this;
        }

        /** A picker whose taps mark users instead of picking one (see toggle). */
        public Builder multiSelect() {
            args.putBoolean("pick", true);
            args.putBoolean("multi", true);
            return this;
        }

        public Builder withSearch() {
            return setShowSearch(true);
        }

        /** Whether the picker may hand back no user. */
        public Builder allowEmpty(boolean allow) {
            args.putBoolean("allow_empty", allow);
            return this;
        }

        public Builder setTitle(String title) {
            args.putString("title", title);
            return this;
        }

        public Builder singleSelect() {
            args.putBoolean("multi", false);
            return this;
        }

        /** The users marked when a multi-select picker opens. */
        public Builder setSelectedIds(int[] ids) {
            args.putIntArray("selected_ids", ids);
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    @Override
    public void onDestroy() {
        // Only a request still pending is cancelled.
        if (currentRequest != null) {
            currentRequest.cancel();
        }
        super.onDestroy();
    }

    private final class FriendsAdapter extends RecyclerView.Adapter<UserRowHolder> {
        @Override
        public UserRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserRowHolder(parent);
        }

        @Override
        public void onBindViewHolder(UserRowHolder holder, int position) {
            final UserProfile user = friends.get(position);
            holder.bind(user);
            final boolean multi = getArguments() != null && getArguments().getBoolean("multi");
            int[] selected = multi ? getArguments().getIntArray("selected_ids") : null;
            boolean marked = false;
            // A linear scan of the selection on each bind; only multi-select rows can be marked.
            if (selected != null) for (int id : selected) marked |= id == user.uid;
            // Unmarked rows get a 0 background too, so a recycled row does not keep an old mark.
            holder.itemView.setBackgroundColor(marked ? 0x1f5181b8 : 0);
            final boolean picker = getArguments() != null && getArguments().getBoolean("pick");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Non-pickers open the profile, multi-select toggles, and a single picker
                    // returns at once.
                    if (!picker) new BaseProfileFragment.ProfileArgs(user.uid).open(getActivity());
                    else if (multi) toggle(user);
                    else pick(user);
                }
            });
        }

        @Override
        public int getItemCount() {
            return friends.size();
        }
    }

    /** A row of a user list: round photo and name. */
    public static final class UserRowHolder extends RecyclerView.ViewHolder {
        final VKCircleImageView photo;
        final TextView name;

        public UserRowHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout row = (LinearLayout) itemView;
            // Fixed 56dp rows with a 40dp photo, 12dp padding on both sides and 12dp before the
            // name.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Screen.dp(56)));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Screen.dp(12), 0, Screen.dp(12), 0);
            photo = new VKCircleImageView(parent.getContext());
            row.addView(photo, new LinearLayout.LayoutParams(Screen.dp(40), Screen.dp(40)));
            name = new TextView(parent.getContext());
            name.setPadding(Screen.dp(12), 0, 0, 0);
            row.addView(name);
        }

        public void bind(UserProfile user) {
            name.setText(user.fullName);
            photo.load(user.photo);
        }
    }
}
