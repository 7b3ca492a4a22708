/*
 * Shows a user's groups from a list passed to showGroups and offers a search mode that matches
 * those groups locally and asks SearchGroups for further pages of results. The searching flag
 * decides which segmenter getSegmenter returns, and search and showGroups change it and then call
 * updateList so the adapter follows. Data may come before the view exists; showGroups then stores
 * it and sets loaded, and onViewCreated finishes the display. Clicks go to an optional listener,
 * or else open the group's profile.
 */
package sova.x.fragments.groups;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.vk.profile.base.BaseProfileFragment;

import java.util.ArrayList;

import sova.x.R;
import sova.x.data.VKList;
import sova.x.VKApplication;
import sova.api.ApiRequest2;
import sova.api.Group;
import sova.api.groups.SearchGroups;
import sova.x.auth.AuthSession;
import sova.x.callbacks.ItemClickListener;
import sova.x.data.Groups;
import sova.x.fragments.base.SegmenterFragment;
import sova.x.fragments.friends.TransliteratedSearchIndex;
import sova.ui.holder.GroupViewHolder;
import sova.x.ui.util.ListSegmenter;
import sova.x.ui.util.PaginatedSegmenter;
import sova.x.ui.util.Segmenter;

public class AllGroupsFragment extends SegmenterFragment<Group> {

    private int userId;
    private PaginatedSegmenter<Group> searchSegmenter;
    private ListSegmenter listSegmenter;
    private boolean searching;
    private boolean searchEnabled = true;
    private ItemClickListener<Group> onGroupClickListener;

    public static AllGroupsFragment newInstance(int userId) {
        AllGroupsFragment fragment = new AllGroupsFragment();
        Bundle args = new Bundle();
        args.putInt("user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    public AllGroupsFragment() {
        // Local matching uses Group.matches on the query, and index keys come from each group's
        // getIndexChars.
        searchSegmenter = new PaginatedSegmenter<>(new TransliteratedSearchIndex.KeyMatcherBase<Group>() {
            @Override
            public final boolean matches(String query, Group item) {
                return item.matches(query);
            }

            @Override
            public final char[] indexKeys(Group item) {
                // A null group gets a single zero char as its key instead of null.
                return item != null ? item.getIndexChars() : new char[]{0};
            }
        }, new PaginatedSegmenter.PageRequester<Group>() {
            @Override
            public final ApiRequest2<? extends VKList<? extends Group>> requestPage(String query, int offset, int count) {
                // Each page of remote results is a SearchGroups request for the query, offset and
                // count given.
                return new SearchGroups(query, offset, count);
            }
        }, 50).setFooterText(VKApplication.appContext.getString(R.string.search_global));
        listSegmenter = new ListSegmenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getInt("user_id");
        // Pull to refresh is offered for the signed-in user's own groups.
        setSwipeRefreshEnabled(AuthSession.isCurrentUser(userId));
    }

    public final void setSearchEnabled(boolean val) {
        // Read on every search call, so a change applies from the next query on.
        searchEnabled = val;
    }

    @Override
    public void onRefresh() {
        Groups.reload(true);
    }

    @Override
    public void onViewCreated(View v, Bundle savedState) {
        super.onViewCreated(v, savedState);
        // The search segmenter needs the list, so this waits for the view.
        searchSegmenter.setRecyclerView(list);
        updateList();
        // True when showGroups ran before the view existed.
        if (loaded) {
            dataLoaded();
        }
    }

    @Override
    protected final Segmenter getSegmenter() {
        // Any change to searching must be followed by updateList() so the switch takes effect.
        return searching ? searchSegmenter : listSegmenter;
    }

    @Override
    protected final SegmenterAdapter<Group, ?> createAdapter() {
        return new GroupsAdapter();
    }

    @Override
    protected final int getColumnCount() {
        return isTablet ? 2 : 1;
    }

    @Override
    protected final void loadPage(int offset, int count) {
        // Clears the loading flag without requesting anything; items come in through showGroups.
        loading = false;
    }

    public final void showGroups(ArrayList<Group> items) {
        // New data always leaves search mode and shows the plain list.
        searching = false;
        data.clear();
        data.addAll(items);
        listSegmenter.clear();
        listSegmenter.setItems(items);
        searchSegmenter.clear();
        // The search segmenter matches against data, the same groups the plain list shows.
        searchSegmenter.setSourceItems(data);
        getAdapter().setSegmenter(listSegmenter);
        // XXX overriding super fields. C'mon, guys
        loaded = true;
        // Called before the view exists, the items are only stored. Because loaded is set,
        // onViewCreated calls dataLoaded() later.
        if (list == null) {
            // list is null before onViewCreated, which runs updateList and dataLoaded itself.
            return;
        }
        updateList();
        dataLoaded();
        refreshDone();
    }

    public final void search(String query) {
        // An empty or null query leaves search mode, and does nothing if already out of it; a
        // non-empty query enters search mode once and runs every query through searchSegmenter.
        if (!TextUtils.isEmpty(query)) {
            if (!searching) {
                searching = true;
                updateList();
                setSwipeRefreshEnabled(false);
            }
            searchSegmenter.search(query, searchEnabled);
        } else if (searching) {
            searching = false;
            updateList();
            // Leaving search turns pull to refresh back on.
            setSwipeRefreshEnabled(true);
        }
    }

    public final AllGroupsFragment setOnGroupClickListener(@Nullable ItemClickListener<Group> listener) {
        onGroupClickListener = listener;
        return this;
    }

    private final class GroupsAdapter extends SegmenterAdapter<Group, GroupViewHolder> {

        @Override
        public final String getSectionLabel(int section, int positionInSection) {
            Group group = getItem(section);
            return group.photo;
        }

        @Override
        public final GroupViewHolder createItemHolder(ViewGroup parent) {
            return new GroupViewHolder(parent).setClickCallback(clickListener);
        }

        @Override
        public final int getExtraCount() {
            return 1;
        }

        private ItemClickListener<Group> clickListener = new ItemClickListener<Group>() {
            @Override
            public final void onItemClick(Group group) {
                // A listener set through setOnGroupClickListener replaces the default of opening
                // the profile.
                if (onGroupClickListener != null) {
                    onGroupClickListener.onItemClick(group);
                } else {
                    new BaseProfileFragment.ProfileArgs(-group.id).open(getActivity());
                }
            }
        };
    }

}
