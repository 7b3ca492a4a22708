/*
 * Merges a NewsfeedGet result into the shared NewsFragment state: entries, newEntries,
 * displayItems, scrollPosition and hasNewEntries. For a load at offset 0 it first checks whether
 * the leading notification entries changed. It then checks whether the loaded feed lines up with
 * the shown one after their first common regular entry. Changed notifications, or a feed that does
 * not line up, leave the loaded entries pending in newEntries for the new-entries indicator. A
 * feed that lines up gets its new top entries inserted at once, cached in the background and held
 * in place by ScrollRestoreListener.
 */
package sova.x.fragments;

import android.support.v7.widget.LinearLayoutManager;

import com.vk.core.preference.Preference;
import com.vk.core.thread.ThreadPools;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.NewsEntry;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.api.newsfeed.NewsfeedGet;
import sova.app.cache.FeedCache;
import sova.x.data.StatsTracker;
import sova.app.utils.L;

final class NewsfeedLoadCallback implements ResultListener {
    final NewsFragment fragment;
    /**
     * 0 marks a load of the feed top: only then is the smart-news flag stored and the notification
     * entries compared.
     */
    final int loadOffset;
    /**
     * Used to read the first visible position and the first child's top; a null view counts as
     * scrolled down.
     */
    final UsableRecyclerView recyclerView;

    NewsfeedLoadCallback(NewsFragment newsFragment, int offset, UsableRecyclerView usableRecyclerView) {
        this.fragment = newsFragment;
        this.loadOffset = offset;
        this.recyclerView = usableRecyclerView;
    }

    @Override
    public final void onResult(Object obj) {
        NewsfeedGet.Response response = (NewsfeedGet.Response) obj;
        if (this.fragment.getActivity() != null) {
            // The unload time is written only while the fragment is attached to an activity.
            Preference.getDefault().edit().putLong("feed_last_unload", System.currentTimeMillis()).apply();
        }
        NewsFragment.useSecondarySession(this.fragment, response.stories);
        // onError does the same, so the request is cleared on either outcome.
        this.fragment.setRequest(null);
        this.fragment.nextFrom = response.getNextFrom();
        // Entries still pending from an earlier load are dropped, so newEntries holds only what
        // this result adds.
        this.fragment.newEntries.clear();
        FeedCache.setLists(response.lists);
        if (this.loadOffset == 0) {
            FeedCache.setSmartNews(response.isSmartNews);
        }
        this.fragment.updateLists(response.lists, FeedCache.getLists());
        List notifications;
        boolean notificationsChanged;
        if (this.loadOffset == 0) {
            // Compare the notification entries of the shown feed with the loaded ones
            ArrayList oldNotifications = new ArrayList();
            notifications = oldNotifications;
            ArrayList freshNotifications = new ArrayList();
            for (int i = 0; i < this.fragment.entries.size(); i++) {
                if (this.fragment.entries.get(i).type == NewsEntry.TYPE_NOTIFICATIONS) {
                    oldNotifications.add(this.fragment.entries.get(i));
                }
            }
            // With no notifications in the response, the fresh list copies the shown one, so
            // nothing counts as changed.
            if (response.notifications == null) {
                freshNotifications.addAll(notifications);
            } else {
                for (int i = 0; i < response.notifications.size(); i++) {
                    if (response.notifications.get(i).type == NewsEntry.TYPE_NOTIFICATIONS) {
                        freshNotifications.add(response.notifications.get(i));
                    }
                }
            }
            // A change is a different count, or any position whose postId or ownerId differ; type
            // is not compared. Example: shown [A, B] and loaded [A, C] differ at index 1.
            if (oldNotifications.size() != freshNotifications.size()) {
                notificationsChanged = true;
            } else {
                notificationsChanged = false;
                for (int i = 0; i < oldNotifications.size(); i++) {
                    NewsEntry oldEntry = (NewsEntry) oldNotifications.get(i);
                    NewsEntry freshEntry = (NewsEntry) freshNotifications.get(i);
                    if (oldEntry.postId != freshEntry.postId || oldEntry.ownerId != freshEntry.ownerId) {
                        notificationsChanged = true;
                        break;
                    }
                }
            }
            // From here on, notifications is the response list when present and the shown ones
            // otherwise; its size becomes notificationCount, the insert position below.
            if (response.notifications != null) {
                notifications = response.notifications;
            }
        } else {
            notifications = null;
            notificationsChanged = false;
        }
        int notificationCount;
        if (notifications == null) {
            notificationCount = 0;
        } else {
            notificationCount = notifications.size();
        }
        boolean sameFeed;
        int newCount;
        // The alignment check runs only when the notifications are unchanged and the result is not
        // smart news; otherwise sameFeed stays false.
        if (!notificationsChanged) {
            sameFeed = false;
            if (!response.isSmartNews) {
                // Find the first regular entry of the shown feed and its last occurrence in the loaded one
                int oldIndex = 0;
                NewsEntry firstEntry;
                while (true) {
                    if (oldIndex >= this.fragment.entries.size()) {
                        firstEntry = null;
                        oldIndex = -1;
                        break;
                    }
                    if (this.fragment.entries.get(oldIndex).type != NewsEntry.TYPE_NOTIFICATIONS) {
                        firstEntry = this.fragment.entries.get(oldIndex);
                        break;
                    }
                    oldIndex++;
                }
                int newIndex = -1;
                // There is no break, so newIndex ends at the last loaded entry that matches the
                // anchor by type, ownerId and postId, or at -1.
                for (int i = 0; i < response.size(); i++) {
                    NewsEntry newsEntry = response.get(i);
                    if (firstEntry != null && newsEntry.type == firstEntry.type && newsEntry.ownerId == firstEntry.ownerId && newsEntry.postId == firstEntry.postId) {
                        newIndex = i;
                    }
                }
                if (oldIndex >= 0 && newIndex >= 0) {
                    // Both feeds must agree on the following entries, skipping service entries and type 13
                    sameFeed = true;
                    // Each round steps past the previous pair, skips nulls, service entries and
                    // type 13 in both lists, and then compares the next pair. Running out of
                    // either list ends the walk with sameFeed still true. Example: shown [X, Y, Z]
                    // and loaded [N, X, Y] anchor at 0 and 1, Y matches Y, then the loaded list
                    // ends, so sameFeed stays true.
                    while (true) {
                        oldIndex++;
                        if (oldIndex >= this.fragment.entries.size()) {
                            break;
                        }
                        newIndex++;
                        if (newIndex >= response.size()) {
                            break;
                        }
                        NewsEntry oldEntry = null;
                        for (; oldIndex < this.fragment.entries.size(); oldIndex++) {
                            oldEntry = this.fragment.entries.get(oldIndex);
                            if (oldEntry != null && !NewsEntry.isServiceType(oldEntry.type) && oldEntry.type != 13) {
                                break;
                            }
                        }
                        if (oldIndex >= this.fragment.entries.size()) {
                            break;
                        }
                        NewsEntry freshEntry = null;
                        for (; newIndex < response.size(); newIndex++) {
                            freshEntry = response.get(newIndex);
                            if (freshEntry != null && !NewsEntry.isServiceType(freshEntry.type) && freshEntry.type != 13) {
                                break;
                            }
                        }
                        if (newIndex >= response.size()) {
                            break;
                        }
                        if (oldEntry != null && freshEntry != null && (oldEntry.type != freshEntry.type
                                || oldEntry.ownerId != freshEntry.ownerId || oldEntry.postId != freshEntry.postId)) {
                            sameFeed = false;
                            break;
                        }
                    }
                }
            }
            // Collect the loaded entries up to the first one that is already shown
            newCount = 0;
            boolean found = false;
            // A match needs sameFeed, so when sameFeed is false every loaded entry is counted and
            // queued. In the example above, N is queued, X matches, and newCount is 1.
            for (int i = 0; i < response.size(); i++) {
                NewsEntry newsEntry = response.get(i);
                for (int j = 0; j < this.fragment.entries.size(); j++) {
                    NewsEntry shownEntry = this.fragment.entries.get(j);
                    if (sameFeed && newsEntry.type != NewsEntry.TYPE_NOTIFICATIONS && newsEntry.type == shownEntry.type && newsEntry.ownerId == shownEntry.ownerId && newsEntry.postId == shownEntry.postId) {
                        L.info("vk", "Found intersection, numNew=" + newCount);
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
                newCount++;
                this.fragment.newEntries.add(newsEntry);
            }
        } else {
            // When the notifications changed, nothing is queued here; the whole result is queued
            // below instead.
            sameFeed = false;
            newCount = 0;
        }
        LinearLayoutManager manager = this.recyclerView == null ? null
                : (LinearLayoutManager) this.recyclerView.getLayoutManager();
        // Scrolled down means item 0 is not fully visible; a missing view or layout manager also
        // counts as scrolled down.
        boolean scrolledDown = !(manager != null && manager.findFirstCompletelyVisibleItemPosition() == 0);
        // The shown list is left alone: the response's notifications and then all loaded entries
        // wait in newEntries. The early return skips lastUpdateTime and the stats event.
        if (notificationsChanged) {
            L.error();
            if (response.notifications != null) {
                this.fragment.newEntries.addAll(response.notifications);
            }
            this.fragment.newEntries.addAll(response);
            this.fragment.hasNewEntries = true;
            this.fragment.scrollPosition = -1;
            this.fragment.updateNewEntriesIndicator();
            return;
        }
        int resetPosition = -1;
        // For a feed that does not line up, the entries stay pending with the notifications put
        // first. When scrolled down, scrollPosition becomes one above the first visible position,
        // clamped at 0 (5 gives 4, 0 gives 0). At the top it is -1 and the method returns early.
        if (newCount > 0 && !sameFeed) {
            L.error();
            if (notifications != null) {
                this.fragment.newEntries.addAll(0, notifications);
            }
            this.fragment.hasNewEntries = true;
            int firstVisible = this.recyclerView.getChildCount() > 0
                    ? ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition() : 0;
            this.fragment.scrollPosition = scrolledDown ? Math.max(firstVisible - 1, 0) : -1;
            if (!scrolledDown) {
                this.fragment.updateNewEntriesIndicator();
                return;
            }
        } else if (newCount > 0) {
            L.error();
            int findFirstVisibleItemPosition;
            int top;
            // The first visible position and the first child's top are captured before the insert,
            // for ScrollRestoreListener.
            if (this.recyclerView.getChildCount() > 0) {
                findFirstVisibleItemPosition = ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                top = this.recyclerView.getChildAt(0).getTop();
            } else {
                findFirstVisibleItemPosition = 0;
                top = 0;
            }
            this.fragment.entries.addAll(notificationCount, this.fragment.newEntries);
            int size = this.fragment.displayItems.size();
            this.fragment.addDisplayItems(this.fragment.newEntries, notificationCount);
            // This is measured on displayItems, so the shift counts display rows, not entries.
            // Example: first visible 3 and 4 rows added give scrollPosition 7.
            int added = this.fragment.displayItems.size() - size;
            this.fragment.scrollPosition = findFirstVisibleItemPosition + added;
            this.fragment.updateList();
            // The list is copied before newEntries is cleared, so the background cache write keeps
            // the entries.
            ArrayList arrayList = new ArrayList();
            arrayList.addAll(this.fragment.newEntries);
            this.fragment.newEntries.clear();
            this.fragment.hasNewEntries = false;
            ThreadPools.asyncTaskExecutor.execute(new CacheListRunnable(this, arrayList));
            this.recyclerView.getViewTreeObserver().addOnPreDrawListener(new ScrollRestoreListener(this, notificationCount, findFirstVisibleItemPosition, added, top));
        }
        this.fragment.lastUpdateTime = System.currentTimeMillis();
        if (newCount > 0) {
            StatsTracker.event("user_action").put("action_type", "feed_load_new").put("action_param", "show").commit();
        }
        // At the top, scrollPosition is reset to -1 whatever the branches above set.
        this.fragment.scrollPosition = scrolledDown ? this.fragment.scrollPosition : resetPosition;
        this.fragment.updateNewEntriesIndicator();
    }

    @Override
    public final void onError(ApiRequest2.ApiError apiError) {
        // A failed load only clears the request; entries and newEntries keep their state.
        this.fragment.setRequest(null);
    }
}
