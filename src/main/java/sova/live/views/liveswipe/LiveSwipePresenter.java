/*
 * Drives a swipeable pager of live video owners. bindPager seeds the shared owners list with the
 * current owner, builds the pager adapter and the main recommended presenter, starts a
 * last-known-location lookup and starts a recommended-owners request that can repeat and retry.
 * Each result is stored as pendingOwners and merged into the owners list by onStart, which
 * notifies the pager, the main recommended presenter and every attached one. Paging reports the
 * new owner through onVideoOwnerChanged, which requests audio focus and schedules the overlay
 * update on the main-thread handler. stop, resume and destroy dispose, rebuild or release the
 * subscriptions and views across the lifecycle.
 */
package sova.live.views.liveswipe;

import android.location.Location;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vk.core.widget.LifecycleHandler;
import com.vk.location.LocationRx;
import com.vk.stickers.StickerCache;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.ViewUtils;
import sova.x.api.models.VideoOwner;
import sova.x.audio.utils.ArtworkSize;
import sova.x.live.LiveController;
import sova.x.live.NavigationCallback;
import sova.x.live.VideoOwnerListener;
import sova.x.live.api.models.LiveCarouselRequest;
import sova.x.live.api.models.SelectOwnerEvent;
import sova.x.live.base.retry.RetryWithDefaultDelay;
import sova.x.live.base.retry.RetryWithDelay;
import sova.x.live.api.EventBus;
import sova.x.live.api.LiveApi;
import sova.x.live.views.recommended.PresenterHost;
import sova.x.live.views.recommended.RecommendedContract;
import sova.x.live.views.recommended.RecommendedPresenterImpl;
import sova.app.utils.L;

public final class LiveSwipePresenter implements VideoOwnerListener, LiveSwipeContract.SwipePresenter, PresenterHost {

    private final LiveSwipeContract.SwipeView view;

    /**
     * Presenters registered through attachPresenter; onStart sends them the same insert and remove
     * notifications as the main recommended presenter, so their adapters have to show this same
     * owners list.
     */
    private final Set<RecommendedContract.RecommendedPresenter> recommendedPresenters = new HashSet<>();

    private final LiveApi api = LiveApi.getInstance();
    private final EventBus eventBus = EventBus.getInstance();
    private final AudioFocusListener audioFocusListener = new AudioFocusListener();

    /**
     * Neighbour owners are recomputed from the view's current position whenever the owner or the
     * list changes, then handed to the overlay.
     */
    private VideoOwner nextOwner;
    private VideoOwner currentOwner;
    private VideoOwner previousOwner;

    /**
     * Passed by reference to the pager adapter and the recommended adapters, so every change here
     * is followed by their notify calls. Index 0 starts as the owner added in bindPager.
     */
    private List<VideoOwner> owners = new ArrayList<>();
    /**
     * Latest server result not merged yet; the load observer sets it and onStart consumes and
     * clears it.
     */
    private List<VideoOwner> pendingOwners;

    /**
     * lastFocusTime and firstFocus let onVideoOwnerChanged choose between showing the overlay at
     * once, posting it, or delaying it by 500 ms.
     */
    private long lastFocusTime;
    private boolean firstFocus = true;
    private LiveController liveOverlay;
    /**
     * Every deferred runnable goes through this one main-looper handler, so releaseResources can
     * cancel all of them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private io.reactivex.observers.DisposableObserver loadSubscription;

    /**
     * Posted 500 ms after a permanent audio focus loss; the context check skips the release once
     * the view has no context.
     */
    private Runnable releaseRunnable = new Runnable() {
        @Override
        public void run() {
            if (view != null && view.getContext() != null) {
                releaseResources();
            }
        }
    };

    private io.reactivex.disposables.Disposable refreshSubscription;
    private io.reactivex.disposables.Disposable timerSubscription;
    private io.reactivex.disposables.Disposable selectionSubscription;
    /**
     * Handed to the pager adapter so that the matching page starts playing on its own once.
     */
    private String initialSelectedId;

    private Runnable pendingFocusRunnable;

    private VideoPagerAdapter pagerAdapter;
    private RecommendedContract.RecommendedPresenter recommendedPresenter;

    private String streamKey;
    io.reactivex.disposables.Disposable locationSubscription;
    private NeighborUpdateListener neighborListener;
    private LifecycleHandler lifecycleHandler;
    private NavigationCallback playerHost;

    private Runnable pendingOverlayUpdate;
    private String streamType;
    /**
     * Both stay 0 until a location arrives; loadRecommended treats 0 as unknown and sends null.
     */
    double latitude;
    double longitude;

    /**
     * Counts delivered results; from the second one on, the api is told the list was reloaded.
     */
    private int loadCount;

    public LiveSwipePresenter(
            final LiveSwipeContract.SwipeView view,
            final String selectedId) {
        this.view = view;
        this.initialSelectedId = selectedId;

        // Subscribing here means bus events can arrive before bindPager, while owners is still
        // empty and the scan finds nothing.
        subscribe();
    }

    /**
     * Covers the timer, selection and refresh subscriptions only, not the load or location ones;
     * nulling each field makes a second call do nothing.
     */
    private void disposeSubscriptions() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
            timerSubscription = null;
        }

        if (selectionSubscription != null) {
            selectionSubscription.dispose();
            selectionSubscription = null;
        }

        if (refreshSubscription != null) {
            refreshSubscription.dispose();
            refreshSubscription = null;
        }
    }

    private void subscribe() {
        // Disposing first keeps resume from stacking a second set of subscriptions on the bus.
        disposeSubscriptions();

        // Preloads the sticker cache once, 5 s after subscribing, on the main thread.
        timerSubscription = Observable.timer(5000, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(final Object o) throws Exception {
                        StickerCache.getInstance().preload();
                    }
                });

        // Scans owners for the event's id and moves the pager there only when the event is marked
        // selected, e.g. owners [a, b, c] and a selected event for c give setSelectedPosition(2).
        // Unknown ids and unselected events change nothing.
        selectionSubscription = eventBus.subscribe(SelectOwnerEvent.class, new Consumer() {
            @Override
            public void accept(final Object o) throws Exception {
                final SelectOwnerEvent event = (SelectOwnerEvent) o;
                int position = 0;
                for (final VideoOwner owner : owners) {
                    if (owner.id.equals(event.getOwnerId())) {
                        if (event.isSelected()) {
                            view.setSelectedPosition(position);
                            break;
                        }
                    }

                    position++;
                }
            }
        });

        // A carousel request just asks the view to prepare its content again.
        refreshSubscription = eventBus.subscribe(LiveCarouselRequest.class, new Consumer() {
            @Override
            public void accept(final Object o) throws Exception {
                view.prepareContent();
            }
        });
    }

    public void setCurrentOwner(final VideoOwner currentOwner) {
        this.currentOwner = currentOwner;
    }

    @Override
    public LiveController getLiveController() {
        return liveOverlay;
    }

    public void setLiveOverlay(final LiveController liveOverlay) {
        this.liveOverlay = liveOverlay;
    }

    /**
     * Requires setCurrentOwner (its video seeds the recommended presenter) and setStreamKey (used
     * for the referrer and the stream type) to be called first; each call appends currentOwner to
     * owners again.
     */
    @Override
    public void bindPager() {
        owners.add(currentOwner);

        pagerAdapter = new VideoPagerAdapter();
        pagerAdapter.setOwners(owners);
        pagerAdapter.callbacks = this;
        pagerAdapter.host = view;
        pagerAdapter.setReferrer(streamKey);
        pagerAdapter.setSelectedOwnerId(initialSelectedId);
        pagerAdapter.setRecommendedListener(this);

        view.setPagerAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        recommendedPresenter = new RecommendedPresenterImpl(currentOwner.video, false, true,
                view.getRecommendedView());
        view.getRecommendedView().setPresenter(recommendedPresenter);
        view.getRecommendedView().setProgressVisibility(true);
        view.getRecommendedView().setErrorVisibility(false);

        recommendedPresenter.start();

        // The stream type is the last "_"-separated part of the stream key
        streamType = null;
        if (!TextUtils.isEmpty(streamKey)) {
            // For example a key "a_b_live" yields "live"; a key with no "_" leaves streamType
            // null, and then loadRecommended sends neither extras nor coordinates.
            final String[] splitted = streamKey.split("_");
            if (splitted.length > 1) {
                streamType = splitted[splitted.length - 1];
            }
        }

        if (locationSubscription != null) {
            locationSubscription.dispose();
            locationSubscription = null;
        }

        // The lookup is asynchronous: onNext only stores the coordinates, and the terminal
        // callbacks clear the field. loadRecommended reads latitude and longitude when it builds
        // the request, so a location arriving later is not part of that request.
        if (view != null && view.getContext() != null) {
            locationSubscription = LocationRx.INSTANCE.
                    getLastKnownLocationRx(view.getContext()).
                    subscribeWith(new io.reactivex.observers.DisposableObserver() {
                        @Override
                        public void onNext(final Object o) {
                            final Location location = (Location) o;
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }

                        @Override
                        public void onError(final Throwable e) {
                            locationSubscription = null;
                        }

                        @Override
                        public void onComplete() {
                            locationSubscription = null;
                        }
                    });
        }

        loadRecommended();

        // Recomputes both neighbours and replaces any still-pending overlay update with a new one,
        // so only the latest pair is pushed to the overlay.
        neighborListener = new NeighborUpdateListener() {
            @Override
            public void onNeighborsChanged() {
                nextOwner = getNextOwner();
                previousOwner = getPreviousOwner();

                if (view != null) {
                    handler.removeCallbacks(pendingOverlayUpdate);

                    pendingOverlayUpdate = new Runnable() {
                        @Override
                        public void run() {
                            liveOverlay.setNeighbors(previousOwner, nextOwner);
                        }
                    };

                    handler.post(pendingOverlayUpdate);
                }
            }
        };
    }

    @Override
    public void onStart() {
        // Nothing happens unless the view allows updates and a result is waiting; otherwise
        // pendingOwners stays set for a later call.
        if (view.canUpdate()) {
            if (pendingOwners != null) {
                final int currentPosition = view.getCurrentPosition();
                final VideoOwner current = owners.get(currentPosition);

                // Drop owners missing from the new list, but never the one on screen
                final Map<String, VideoOwner> pendingById = new HashMap<>();
                for (final VideoOwner owner : pendingOwners) {
                    pendingById.put(owner.id, owner);
                }
                // position is the index in the list as it shrinks, so it is not advanced after a
                // removal. Example: owners [a, b, c] with b on screen and pending [c, d] removes a
                // at 0, keeps b although it is not pending, keeps c, then the next loop appends d
                // at 2, giving [b, c, d].
                int position = 0;
                final Iterator<VideoOwner> iterator = owners.iterator();
                while (iterator.hasNext()) {
                    final VideoOwner owner = iterator.next();
                    if (pendingById.get(owner.id) == null && !current.id.equals(owner.id)) {
                        iterator.remove();
                        recommendedPresenter.getAdapter().notifyItemRemoved(position);
                        for (final RecommendedContract.RecommendedPresenter presenter : recommendedPresenters) {
                            presenter.getAdapter().notifyItemRemoved(position);
                        }
                        pagerAdapter.notifyDataSetChanged();
                        continue;
                    }
                    position++;
                }

                // Append owners that are not shown yet
                final Map<String, VideoOwner> ownersById = new HashMap<>();
                for (final VideoOwner owner : owners) {
                    ownersById.put(owner.id, owner);
                }
                int size = owners.size();
                for (final VideoOwner owner : pendingOwners) {
                    if (ownersById.get(owner.id) == null) {
                        owners.add(owner);
                        recommendedPresenter.getAdapter().notifyItemInserted(size);
                        for (final RecommendedContract.RecommendedPresenter presenter : recommendedPresenters) {
                            presenter.getAdapter().notifyItemInserted(size);
                        }
                        pagerAdapter.notifyDataSetChanged();
                        size++;
                    }
                }

                // A presenter that has not loaded yet gets the whole list and is marked finished,
                // with its list scrolled back to the top afterwards; an already loaded one only
                // refreshes, because the insert and remove notices above already reached it.
                if (!recommendedPresenter.isDataLoaded()) {
                    recommendedPresenter.getAdapter().setOwners(owners);
                    recommendedPresenter.getAdapter().notifyDataSetChanged();
                    recommendedPresenter.onLoadFinished(true);
                    if (currentOwner.video != null) {
                        ViewUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                view.getRecommendedView().scrollToPosition(0);
                            }
                        });
                    }
                } else {
                    view.getRecommendedView().refresh();
                }

                for (final RecommendedContract.RecommendedPresenter presenter : recommendedPresenters) {
                    if (!presenter.isDataLoaded()) {
                        presenter.getAdapter().setOwners(owners);
                        presenter.getAdapter().notifyDataSetChanged();
                        presenter.onLoadFinished(true);
                    }
                }

                // Clearing stops a later onStart from merging the same result twice.
                pendingOwners = null;

                if (neighborListener != null) {
                    final int previousPosition = currentPosition - 1;
                    if (isValidPosition(previousPosition)) {
                        owners.get(previousPosition);
                    }
                    final int nextPosition = currentPosition + 1;
                    if (isValidPosition(nextPosition)) {
                        owners.get(nextPosition);
                    }
                    // Lets the overlay's neighbours follow the merged list.
                    neighborListener.onNeighborsChanged();
                }
            }
        }
    }

    private boolean isValidPosition(final int position) {
        // True only for indexes 0 to size - 1 of a non-empty list.
        return owners != null && owners.size() > 0 && position >= 0 && position < owners.size();
    }

    private void loadRecommended() {
        JSONObject extra = null;

        final String lat;
        final String lng;
        if (streamType != null) {
            try {
                extra = new JSONObject();
                extra.put("stream_type", streamType);
            } catch (final JSONException e) {
                L.d(e);
            }

            // Coordinates of exactly 0 count as no fix and are sent as null.
            lat = latitude != 0 ? String.valueOf(latitude) : null;
            lng = longitude != 0 ? String.valueOf(longitude) : null;
        } else {
            lat = null;
            lng = null;
        }

        // repeatWhen and retryWhen pass resubscription after completion and after errors to
        // RetryWithDelay(10000) and RetryWithDefaultDelay(5000); each new subscription reuses the
        // lat, lng and extra captured here.
        loadSubscription = (io.reactivex.observers.DisposableObserver) api.getRecommended(null, lat, lng, extra)
                .repeatWhen(new RetryWithDelay(10000))
                .retryWhen(new RetryWithDefaultDelay(5000))
                .subscribeWith(new io.reactivex.observers.DisposableObserver<List<VideoOwner>>() {
                    @Override
                    public void onError(final Throwable e) {
                        // Reached only when the retry handler lets the error through; the view
                        // then switches from progress to the error state.
                        view.getRecommendedView().setProgressVisibility(false);
                        view.getRecommendedView().setErrorVisibility(true);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(final List<VideoOwner> videoOwners) {
                        view.getRecommendedView().setProgressVisibility(false);
                        view.getRecommendedView().setErrorVisibility(false);

                        // The result is merged by calling onStart directly, so if the view cannot
                        // update yet, it waits in pendingOwners for the next onStart.
                        pendingOwners = videoOwners;

                        LiveSwipePresenter.this.onStart();
                        view.startPlayback();

                        // loadCount above 0 means an earlier result was already delivered, so this
                        // one is a reload.
                        if (loadCount > 0) {
                            api.markReloaded();
                        }

                        loadCount++;
                    }
                });
    }

    @Override
    public void stop() {
        // Cancels the recommended request, the bus and timer subscriptions and all pending
        // runnables, releases the overlay and audio focus, then pauses each live view through
        // resumeAll; bindPager must have run so pagerAdapter exists.
        if (loadSubscription != null) {
            loadSubscription.dispose();
            loadSubscription = null;
        }

        disposeSubscriptions();
        releaseResources();
        pagerAdapter.resumeAll();
    }

    private void releaseResources() {
        // Removing all three runnables first keeps none of them from touching the overlay after it
        // is released.
        handler.removeCallbacks(pendingFocusRunnable);
        handler.removeCallbacks(pendingOverlayUpdate);
        handler.removeCallbacks(releaseRunnable);

        if (liveOverlay != null) {
            liveOverlay.release();
        }
        // The same listener instance used in requestAudioFocus is passed, because the audio
        // manager matches abandon requests to that listener.
        ArtworkSize.getAudioManager(view.getContext()).abandonAudioFocus(audioFocusListener);
    }

    @Override
    public void resume() {
        // Restarts the request and the bus and timer subscriptions, then resumes each live view
        // through releaseAll.
        loadRecommended();
        subscribe();
        pagerAdapter.releaseAll();
    }


    @Override
    public void destroy() {
        // Unlike stop, this also ends the location and load subscriptions, releases the api and
        // releases each live view through pauseAll.
        if (locationSubscription != null) {
            locationSubscription.dispose();
            locationSubscription = null;
        }

        if (timerSubscription != null) {
            timerSubscription.dispose();
            timerSubscription = null;
        }

        if (refreshSubscription != null) {
            refreshSubscription.dispose();
            refreshSubscription = null;
        }

        if (loadSubscription != null) {
            loadSubscription.dispose();
            loadSubscription = null;
        }

        if (selectionSubscription != null) {
            selectionSubscription.dispose();
            selectionSubscription = null;
        }

        releaseResources();

        api.release();

        pagerAdapter.pauseAll();
    }

    public void setStreamKey(final String streamKey) {
        this.streamKey = streamKey;
    }

    @Override
    public String getPageTitle(final int position) {
        // Returns null for page 0 and for indexes outside the list.
        if (position > 0 && position < owners.size()) {
            return owners.get(position).video.title;
        }
        return null;
    }

    @Override
    public String getPageDescription(final int position) {
        if (position > 0 && position < owners.size()) {
            final VideoOwner owner = owners.get(position);
            // A group name is preferred over a profile's full name; null when the owner has
            // neither.
            if (owner.group != null) {
                return owner.group.name;
            }

            if (owner.profile != null) {
                return owner.profile.fullName;
            }
        }
        return null;
    }

    @Override
    public NavigationCallback getLiveRouter() {
        return playerHost;
    }

    public void setPlayerHost(final NavigationCallback playerHost) {
        this.playerHost = playerHost;
    }

    @Override
    public void selectPage(final int position) {

        final VideoOwner owner = owners.get(position);
        // The post reaches this presenter's own selection subscription, which moves the view to
        // that page; an index outside owners throws.
        eventBus.post(SelectOwnerEvent.create().setOwnerId(owner.id).setSelected(true));
    }

    @Override
    public void onStop() {
        LiveApi.setStopTime(System.currentTimeMillis());
    }

    @Override
    public void onDestroy() {
        api.release();
    }

    public VideoOwner getPreviousOwner() {
        VideoOwner previousOwner = null;
        // Null on the first page, as getNextOwner is on the last.
        if (view.getCurrentPosition() - 1 >= 0) {
            previousOwner = owners.get(view.getCurrentPosition() - 1);
        }
        return previousOwner;
    }

    public VideoOwner getNextOwner() {
        VideoOwner nextOwner = null;
        if (view.getCurrentPosition() + 1 < owners.size()) {
            nextOwner = owners.get(view.getCurrentPosition() + 1);
        }
        return nextOwner;
    }

    @Override
    public LifecycleHandler getLifecycleHandler() {
        return lifecycleHandler;
    }

    public void setLifecycleHandler(final LifecycleHandler lifecycleHandler) {
        this.lifecycleHandler = lifecycleHandler;
    }

    @Override
    public void onVideoOwnerChanged(final VideoOwner owner) {
        currentOwner = owner;
        nextOwner = getNextOwner();
        previousOwner = getPreviousOwner();

        // A granted request unmutes the overlay; any other result mutes it through the same
        // listener code used for real focus changes.
        final int result = ArtworkSize.getAudioManager(view.getContext()).
            requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        } else {
            audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        }

        // Each change cancels the previous pending overlay update, so rapid swipes show only the
        // last owner.
        handler.removeCallbacks(pendingFocusRunnable);

        if (currentOwner != null && currentOwner.video != null) {
            pendingFocusRunnable = new Runnable() {
                @Override
                public void run() {
                    liveOverlay.showOwner(currentOwner, previousOwner, nextOwner);
                }
            };

            // More than 500 ms since the last change shows the owner now: synchronously the very
            // first time, posted after that. Closer changes wait 500 ms, e.g. changes at 200 ms
            // and 400 ms leave only one update, shown at 900 ms.
            final boolean shouldDelay = System.currentTimeMillis() - lastFocusTime > 500;

            if (shouldDelay) {
                if (firstFocus) {
                    firstFocus = false;
                    liveOverlay.showOwner(currentOwner, previousOwner, nextOwner);
                } else {
                    handler.post(pendingFocusRunnable);
                }
            } else {
                handler.postDelayed(pendingFocusRunnable, 500);
            }
        }

        // Updated even when the owner has no video, so such changes still count for the 500 ms
        // window.
        lastFocusTime = System.currentTimeMillis();
    }

    @Override
    public void attachPresenter(final RecommendedContract.RecommendedPresenter presenter) {
        recommendedPresenters.add(presenter);

        // Fills the new presenter only once owners holds more than the initial owner and the
        // presenter has not loaded; otherwise the next onStart fills it.
        if (owners != null && owners.size() > 1 && !presenter.isDataLoaded()) {
            presenter.getAdapter().setOwners(owners);
            presenter.getAdapter().notifyDataSetChanged();
            presenter.onLoadFinished(true);
        }
    }

    @Override
    public void detachPresenter(final RecommendedContract.RecommendedPresenter presenter) {
        recommendedPresenters.remove(presenter);
    }

    @Override
    public VideoOwnerListener getLiveItem() {
        return this;
    }

    /**
     * A transient loss mutes and a gain unmutes the overlay, while a permanent loss schedules a
     * full release 500 ms later; any other focus change is ignored.
     */
    private final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(final int change) {
            switch (change) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (liveOverlay != null) {
                        liveOverlay.setVolume(0.0f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (liveOverlay != null) {
                        liveOverlay.setVolume(1.0f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    handler.postDelayed(releaseRunnable, 500);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Single callback fired after onStart merges the owners list, used to refresh the overlay's
     * neighbours.
     */
    public interface NeighborUpdateListener {

        void onNeighborsChanged();
    }
}
