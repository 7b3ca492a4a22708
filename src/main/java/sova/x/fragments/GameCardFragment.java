/*
 * Shows a game's card as one list whose rows buildRows rebuilds from shared state: a friends
 * block, the notifications row, the invite row, then one row per leaderboard entry, ranked from 1.
 * onCreate reads the app from the arguments, builds the rows once with empty lists, and starts
 * load. load chains the leaderboard request and then the notifications request, rebuilding the
 * rows after each. Only the current step is held in request, so onDestroy cancels whichever is
 * running. Friends picked on another screen come back through onActivityResult, and each one gets
 * an invite.
 */
package sova.x.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.util.ToastUtils;
import com.vk.dto.games.GameLeaderboard;

import java.util.ArrayList;

import me.brasavel.appkit.views.UsableRecyclerView;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.R;
import sova.x.UserProfile;
import sova.x.api.apps.AppsGetGameLeaderboard;
import sova.x.api.apps.AppsIsNotificationsAllowed;
import sova.x.api.apps.GameRequests;
import sova.x.auth.AuthSession;
import sova.x.data.ApiApplication;
import sova.ui.holder.BaseHolder;
import sova.x.ui.games.FriendsBlockHolder;
import sova.x.ui.games.LeaderboardHolder;
import sova.x.ui.games.NotifyToggleHolder;

/**
 * A game's card below its header ("app"): the screenshots, the friends who play and the description, the
 * notifications switch (apps.isNotificationsAllowed), inviting friends (apps.sendRequest to the friends the picker
 * hands back), and the leaderboard among friends (apps.getLeaderboard).
 */
public class GameCardFragment extends Fragment {
    /**
     * Row view types; the friends block uses type 0. NOTIFY and INVITE are also stored in rows as
     * boxed Integers, each standing for its own row.
     */
    private static final int NOTIFY = 1, INVITE = 2, LEADER = 3;

    private ApiApplication app;
    /**
     * A mixed list of one FriendsBlockItem, the Integer constants NOTIFY and INVITE, and
     * LeaderboardItems; getItemViewType tells them apart by class.
     */
    private final ArrayList<Object> rows = new ArrayList<>();
    private final ArrayList<UserProfile> friends = new ArrayList<>();
    private final ArrayList<GameLeaderboard> leaderboard = new ArrayList<>();
    /**
     * The one request in flight, kept so onDestroy can cancel it; set to null when the chain ends,
     * either by success or by error.
     */
    private ApiRequest2 request;

    private final UsableRecyclerView.Adapter<BaseHolder> adapter = new UsableRecyclerView.Adapter<BaseHolder>() {
        @Override
        public int getItemViewType(int position) {
            Object row = rows.get(position);
            // Any other row must be an Integer constant, which serves as its own view type; a row
            // of any other class would fail this cast.
            return row instanceof FriendsBlockHolder.FriendsBlockItem ? 0 : row instanceof LeaderboardHolder.LeaderboardItem ? LEADER
                    : (Integer) row;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseHolder holder = createHolder(parent, viewType);
            // rows inflated without their parent take the list's width
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return holder;
        }

        private BaseHolder createHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    return new FriendsBlockHolder(parent.getContext(), this);
                case LEADER:
                    return new LeaderboardHolder(parent.getContext());
                default:
                    // NOTIFY and INVITE share one holder class; the flag tells it which of the two
                    // rows it is.
                    return new NotifyToggleHolder(parent.getContext(), viewType == NOTIFY);
            }
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            Object row = rows.get(position);
            // Integer rows bind to the fragment itself, so their holder can reach it; every other
            // row binds to its own item.
            holder.setItem(row instanceof Integer ? GameCardFragment.this : row);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    };

    public static GameCardFragment create(ApiApplication app) {
        GameCardFragment f = new GameCardFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so the app survives the fragment being recreated; onCreate reads
        // it back from there.
        args.putParcelable("app", app);
        f.setArguments(args);
        return f;
    }

    public ApiApplication getApp() {
        return app;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = getArguments().getParcelable("app");
        // Builds the rows before any answer arrives, so the friends block and the two fixed rows
        // show at once, with an empty leaderboard.
        buildRows();
        load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UsableRecyclerView list = new UsableRecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setAdapter(adapter);
        return list;
    }

    /** The leaderboard, then whether the game may notify the user. */
    private void load() {
        request = new AppsGetGameLeaderboard(app).setCallback(new ResultListener<AppsGetGameLeaderboard.LeaderboardData>() {
            @Override
            public void onResult(AppsGetGameLeaderboard.LeaderboardData data) {
                leaderboard.clear();
                // The old entries are replaced, not appended to, so a repeat load doesn't
                // duplicate rows.
                leaderboard.addAll(data.leaderboards);
                friends.clear();
                for (GameLeaderboard row : data.leaderboards) {
                    // Friends are the ranked users other than the viewer: a board holding the
                    // viewer and two friends yields two friends.
                    if (row.user != null && !AuthSession.isCurrentUser(row.userId)) {
                        friends.add(row.user);
                    }
                }
                buildRows();
                // Asked only after the leaderboard succeeds; a leaderboard error ends the chain
                // here, and app keeps its prior notificationsEnabled value.
                request = new AppsIsNotificationsAllowed(app.id).setCallback(new ResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean allowed) {
                        request = null;
                        // Stored on the shared app object, then the rows are rebuilt so the switch
                        // shows the answer.
                        app.notificationsEnabled = allowed;
                        buildRows();
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        request = null;
                    }
                }).exec();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                request = null;
            }
        }).exec();
    }

    private void buildRows() {
        rows.clear();
        rows.add(new FriendsBlockHolder.FriendsBlockItem(app, friends));
        rows.add(NOTIFY);
        rows.add(INVITE);
        for (int i = 0; i < leaderboard.size(); i++) {
            // The rank is the position in the answer plus one, so the first entry is shown as 1.
            rows.add(new LeaderboardHolder.LeaderboardItem(leaderboard.get(i), i + 1));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on this request code with an OK result and data; any other result is left to
        // the super call.
        if (requestCode == 3903 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<UserProfile> users = data.getParcelableArrayListExtra("result");
            if (users == null || users.isEmpty()) {
                return;
            }
            for (UserProfile user : users) {
                // One invite per chosen friend, each sent without a callback, so a failed invite
                // goes unreported; the toast shows once all of them are started.
                GameRequests.invite(app.id, user.uid).exec();
            }
            ToastUtils.showToast(R.string.games_invites_sent);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels only the step held now; an earlier step has already finished, because each
        // successful step replaces request.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }
}
