/*
 * Drives the recommended-owners list by loading owners through LiveApi, filling the shared
 * OwnersAdapter, and showing load progress and errors in the view. Owner clicks are throttled and
 * posted to the EventBus as select events. The same bus delivers hide and select events that
 * update the view. Event subscriptions are made in the constructor, dropped in pause and made
 * again in resume. release disposes every subscription, including the load. On end screens, the
 * list scrolls to the owner after the current video's owner when data first arrives.
 */
package sova.x.live.views.recommended;

import android.support.v7.util.DiffUtil;

import com.vk.core.util.DelayedAction;

import java.util.List;

import sova.api.VideoFile;
import sova.x.api.models.VideoOwner;
import sova.x.live.api.models.HideRecommendedEvent;
import sova.x.live.api.models.SelectOwnerEvent;
import sova.x.live.base.LiveStat;
import sova.x.live.api.EventBus;
import sova.x.live.api.LiveApi;

public final class RecommendedPresenterImpl implements RecommendedContract.RecommendedPresenter {

    final RecommendedContract.RecommendedView view;

    final OwnersAdapter adapter;
    /**
     * Turns on end-screen behaviour: the automatic scroll to the next owner and the endscreen
     * screen type.
     */
    boolean endScreen;
    /**
     * Stays true until the first onNext. The first result is appended with a full refresh, and
     * later results are diffed.
     */
    boolean firstLoad = true;

    private final EventBus liveSession;
    private final LiveApi liveTracker;
    private final VideoFile video;
    /**
     * While this is pending, owner clicks are ignored.
     */
    private final DelayedAction clickThrottle;
    /**
     * Set by onLoadFinished, whose first call on an end screen also runs selectNextOwner.
     */
    private boolean dataLoaded;
    // While set, start() only shows the progress indicator and does not load.
    private boolean pendingStart;
    /**
     * Owner of the current video, used to find which owner comes next.
     */
    private String currentOwnerId;

    private io.reactivex.observers.DisposableObserver loadSubscription;
    private io.reactivex.disposables.Disposable hiddenSubscription;
    private io.reactivex.disposables.Disposable selectSubscription;

    /**
     * The adapter is built with this presenter and handed to the view at once, and bus events are
     * subscribed before start is ever called.
     */
    public RecommendedPresenterImpl(VideoFile video, boolean endScreen, boolean attached, RecommendedContract.RecommendedView view) {
        this.liveTracker = LiveApi.getInstance();
        this.liveSession = EventBus.getInstance();
        this.clickThrottle = new DelayedAction(1000L);
        this.view = view;
        this.video = video;
        currentOwnerId = VideoOwner.idOf(video);
        this.endScreen = endScreen;
        pendingStart = true;

        this.adapter = new OwnersAdapter(this);
        this.view.setAdapter(adapter);

        subscribeEvents();
    }

    /**
     * Compares owners by id only, so items with equal ids count as both the same item and
     * unchanged, and DiffUtil sends no content-change updates for them.
     */
    public final class OwnerDiffCallback extends DiffUtil.Callback {
        List<VideoOwner> oldItems;
        List<VideoOwner> newItems;

        /**
         * Takes the new list first and the old list second.
         */
        public OwnerDiffCallback(List<VideoOwner> newItems, List<VideoOwner> oldItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            VideoOwner oldOne = oldItems.get(oldItemPosition);
            VideoOwner newOne = newItems.get(newItemPosition);
            return oldOne.id.equals(newOne.id);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            VideoOwner oldOne = oldItems.get(oldItemPosition);
            VideoOwner newOne = newItems.get(newItemPosition);
            return oldOne.id.equals(newOne.id);
        }
    }

    /**
     * Any current subscriptions are disposed first, so calling this again, as resume does, leaves
     * one listener of each kind.
     */
    private void subscribeEvents() {
        unsubscribeEvents();
        hiddenSubscription = liveSession.subscribe(HideRecommendedEvent.class, v -> view.setHidden(true));
        // Selects the first row whose owner id matches the event. An event with isSelected false,
        // or with an id that is not in the list, changes nothing.
        selectSubscription = liveSession.subscribe(SelectOwnerEvent.class, v -> {
            int position = 0;
            for (VideoOwner videoOwner : adapter.getOwners()) {
                if (videoOwner.id.equals(v.getOwnerId()) && v.isSelected()) {
                    view.setSelectedPosition(position);
                    return;
                }
                position++;
            }
        });
    }

    private void unsubscribeEvents() {
        if (hiddenSubscription != null) {
            hiddenSubscription.dispose();
            hiddenSubscription = null;
        }
        if (selectSubscription != null) {
            selectSubscription.dispose();
            selectSubscription = null;
        }
    }

    @Override
    public void start() {

        if (pendingStart) {
            view.setProgressVisibility(true);
            view.setErrorVisibility(false);
        } else {
            view.setProgressVisibility(true);
            view.setErrorVisibility(false);
            loadSubscription = liveTracker.getRecommended(VideoOwner.idOf(video), null, null, null)
                    .subscribeWith(new io.reactivex.observers.DisposableObserver<List<VideoOwner>>() {
                        @Override public void onNext(List<VideoOwner> value) {
                            if (firstLoad) {
                                firstLoad = false;
                                adapter.getOwners().addAll(value);
                                adapter.notifyDataSetChanged();
                                if (endScreen)
                                    selectNextOwner();
                            } else {
                                // The diff must be computed before the adapter's list is cleared,
                                // because oldItems is that same list object. Clearing it first
                                // would diff against an empty list.
                                OwnerDiffCallback diffCallback = new OwnerDiffCallback(value, adapter.getOwners());
                                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
                                adapter.getOwners().clear();
                                adapter.getOwners().addAll(value);
                                diffResult.dispatchUpdatesTo(adapter);
                            }

                            view.setProgressVisibility(false);
                            view.setErrorVisibility(false);
                        }

                        // On failure the progress indicator gives way to the error view, and the
                        // list contents stay as they were.
                        @Override public void onError(Throwable e) {
                            view.setProgressVisibility(false);
                            view.setErrorVisibility(true);
                        }

                        @Override
                        public void onComplete() {
                            view.setProgressVisibility(false);
                            view.setErrorVisibility(false);
                        }
                    });
        }
    }

    // Scrolls to the owner after the current one, wrapping around to the first.
    void selectNextOwner() {
        // currentIdx ends as the current owner's index, or as the list size if that owner is
        // absent. With three owners and the current one at index 1, the result is 2. At index 2 it
        // wraps to 0. If the owner is absent, currentIdx is 3 and the result is also 0, the same
        // as for an empty list.
        int currentIdx = 0;
        for (VideoOwner owner: adapter.getOwners()) {
            if (owner.id.equals(currentOwnerId)) {
                break;
            }
            currentIdx++;
        }
        int index = currentIdx < adapter.getOwners().size()-1 ? currentIdx + 1 : 0;
        view.scrollToPosition(index);
    }

    /**
     * Disposes the load request and both event subscriptions, so unlike pause it also stops
     * loading.
     */
    @Override
    public void release() {
        if (loadSubscription != null) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
        if (hiddenSubscription != null) {
            hiddenSubscription.dispose();
            hiddenSubscription = null;
        }
        if (selectSubscription != null) {
            selectSubscription.dispose();
            selectSubscription = null;
        }
    }

    /**
     * Only the event subscriptions are dropped here, and a running load keeps going.
     */
    @Override
    public void pause() {
        unsubscribeEvents();
    }

    @Override
    public void resume() {
        subscribeEvents();
    }

    @Override
    public LiveStat.LiveScreenType getScreenType() {
        if (endScreen) {
            return LiveStat.LiveScreenType.endscreen;
        }
        return LiveStat.LiveScreenType.view;
    }

    @Override
    public void onOwnerClick(VideoOwner model) {
        // Only one click per throttle window gets posted. The owner id is built from the clicked
        // model's video and profile, and the event is the same type that the select subscription
        // listens for.
        if (!clickThrottle.isPending()) {
            clickThrottle.schedule();
            liveSession.post(SelectOwnerEvent.create()
                    .setOwnerId(VideoOwner.makeId(model.video, model.profile))
                    .setSelected(true));
        }
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public void onLoadFinished(boolean success) {
        // dataLoaded is checked before it is set, so the end-screen scroll happens only on the
        // first call.
        if (!dataLoaded && endScreen) {
            selectNextOwner();
        }
        dataLoaded = true;
        if (view != null) {
            view.setErrorVisibility(false);
            view.setProgressVisibility(false);
        }
    }

    @Override
    public void reportViewTime() {
        // Passes the current wall-clock time in milliseconds to a static LiveApi call.
        LiveApi.reportViewTime(System.currentTimeMillis());
    }

    @Override
    public void stopTracking() {
        liveTracker.stopTracking();
    }

    @Override
    public OwnersAdapter getAdapter() {
        return adapter;
    }
}
