/*
 * Shows a user's events in an upcoming section and a past section, built by showEvents from a list
 * it is given. Each group's startTime is compared with TimeUtils.getCurrentTime(): later starts go
 * to upcoming in input order, the rest to past in reverse input order. Data may arrive before the
 * view exists; showEvents then stores the sections and sets loaded, and onViewCreated updates the
 * list. Clicks go to an optional listener, or else open the event's profile.
 */
package sova.x.fragments.groups;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.vk.profile.base.BaseProfileFragment;

import java.util.ArrayList;
import java.util.List;

import sova.x.R;
import sova.x.TimeUtils;
import sova.x.VKApplication;
import sova.api.Group;
import sova.x.auth.AuthSession;
import sova.x.callbacks.ItemClickListener;
import sova.x.data.Groups;
import sova.x.fragments.base.SegmenterFragment;
import sova.ui.holder.GroupViewHolder;
import sova.x.ui.util.Segmenter;
import sova.x.ui.util.SectionedList;

public class EventsFragment extends SegmenterFragment<Group> {

    private int userId;
    /**
     * One SectionedList is reused; showEvents clears and refills it on each call.
     */
    private SectionedList eventsSegmenter = new SectionedList();
    private ItemClickListener<Group> onEventClickListener;

    public static EventsFragment newInstance(int userId) {
        EventsFragment fragment = new EventsFragment();
        Bundle args = new Bundle();
        args.putInt("user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getInt("user_id");
        // Pull to refresh is offered for the signed-in user's own events.
        setSwipeRefreshEnabled(AuthSession.isCurrentUser(userId));
    }

    @Override
    public void onViewCreated(View v, Bundle savedState) {
        super.onViewCreated(v, savedState);
        updateList();
        // True when showEvents ran before the view existed.
        if (loaded) {
            dataLoaded();
        }
    }

    @Override
    protected final void loadPage(int offset, int count) {
    }

    @Override
    public void onRefresh() {
        Groups.reload(true);
    }

    @Override
    protected final SegmenterAdapter<Group, ?> createAdapter() {
        return new EventsAdapter();
    }

    @Override
    protected final int getColumnCount() {
        return isTablet ? 2 : 1;
    }

    public final void showEvents(ArrayList<Group> items) {
        data.clear();
        data.addAll(items);
        List<Group> pastEvents = new ArrayList<>();
        List<Group> upcomingEvents = new ArrayList<>();

        // startTime is compared with this value in the same units.
        int now = TimeUtils.getCurrentTime();
        for (int i = 0; i < items.size(); i++) {
            Group group = items.get(i);
            // A start time equal to now counts as past.
            if (group.startTime > now) {
                upcomingEvents.add(group);
            } else {
                pastEvents.add(group);
            }
        }

        // Without clearing, a second call would add both sections again.
        eventsSegmenter.clear();

        // Empty sections are left out: with no upcoming events the past section comes first, and
        // with no events there are no sections.
        if (!upcomingEvents.isEmpty()) {
            eventsSegmenter.addSection(upcomingEvents, VKApplication.appContext.getString(R.string.groups_upcoming_events));
        }
        if (!pastEvents.isEmpty()) {
            // Past events are shown in reverse input order: an input of A, B, C with all starts
            // before now lists C, B, A.
            List<Group> reversed = new ArrayList<>(pastEvents.size());
            for (int i = pastEvents.size() - 1; i >= 0; i--) {
                reversed.add(pastEvents.get(i));
            }
            eventsSegmenter.addSection(reversed, VKApplication.appContext.getString(R.string.groups_past_events));
        }

        getAdapter().setSegmenter(eventsSegmenter);
        // XXX overriding super fields. C'mon, guys
        loaded = true;
        // Called before the view exists, the sections are only stored. Because loaded is set,
        // onViewCreated calls dataLoaded() later.
        if (list == null) {
            // list is null before onViewCreated, which runs updateList and dataLoaded itself.
            return;
        }
        updateList();
        dataLoaded();
        refreshDone();
    }

    @Override
    protected final Segmenter getSegmenter() {
        return eventsSegmenter;
    }

    public final EventsFragment setOnEventClickListener(@Nullable ItemClickListener<Group> listener) {
        onEventClickListener = listener;
        return this;
    }

    private final class EventsAdapter extends SegmenterAdapter<Group, GroupViewHolder> {

        @Override
        public final String getSectionLabel(int position, int positionInSection) {
            // The label is the title of the section that holds this position.
            return getHeaderTitle(position).toString();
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
                // A listener set through setOnEventClickListener replaces the default of opening
                // the profile by negated id.
                if (EventsFragment.this.onEventClickListener != null) {
                    EventsFragment.this.onEventClickListener.onItemClick(group);
                } else {
                    new BaseProfileFragment.ProfileArgs(-group.id).open(getActivity());
                }
            }
        };
    }

}
