/*
 * Drives the gift panel for one live video: it loads the catalog and the viewer's balance from
 * GiftRepository, tracks the selected gift and sends it. The view forwards its lifecycle here.
 * onStart and onResume subscribe to EventBus show/hide events for this video, onResume also
 * refreshes the balance, onStop drops the event subscriptions, and onDestroy disposes the pending
 * streams. Each RxJava request lives in its own field; starting a new request disposes the
 * previous one, and the observer clears the field on completion or error. The adapter is created
 * here but handed to the view only when a gift list arrives.
 */
package sova.live.views.gifts;

import android.os.Build;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import sova.x.ConfirmationActivity;
import sova.x.UserProfile;
import sova.api.VideoFile;
import sova.x.api.models.CatalogedGift;
import sova.x.api.models.GiftSentResponse;
import sova.x.live.api.models.LiveHideEvent;
import sova.x.live.api.models.LiveShowEvent;
import sova.x.live.base.LiveStat;
import sova.x.live.api.EventBus;
import sova.x.live.api.GiftRepository;
import sova.app.utils.L;

public final class GiftSendPresenter implements GiftContract.GiftsPresenter {
    private final VideoFile video;
    private final UserProfile userProfile;
    private final GiftContract.GiftsListener view;
    private final GiftAdapter adapter;
    private final EventBus eventBus = EventBus.getInstance();
    private final GiftRepository giftRepository = GiftRepository.getInstance();

    /**
     * Each of these holds the in-flight request of its kind, or null when none is running.
     */
    private io.reactivex.observers.DisposableObserver giftsSubscription;
    private io.reactivex.observers.DisposableObserver sendSubscription;
    private io.reactivex.observers.DisposableObserver balanceSubscription;

    private io.reactivex.disposables.Disposable showSubscription;
    private io.reactivex.disposables.Disposable hideSubscription;

    /**
     * Pending two-second delay before the first gift load; replaced or disposed by
     * reloadGiftsDelayed and onDestroy.
     */
    private io.reactivex.disposables.Disposable reloadTimer;
    /**
     * Null means nothing is selected; list items are compared with it by gift id.
     */
    private CatalogedGift selectedGift;
    /**
     * True until reloadGiftsDelayed has run once; decides whether that call waits or loads at
     * once.
     */
    private boolean firstLoad = true;

    public GiftSendPresenter(VideoFile video,
                             UserProfile userProfile,
                             GiftContract.GiftsListener view) {
        this.video = video;
        this.userProfile = userProfile;
        this.view = view;
        adapter = new GiftAdapter(this);
        // The spinner shows from construction until loadGifts receives a list or an error.
        view.setProgress(true);
    }

    @Override
    public final void onStart() {
        subscribeEvents();
    }

    private void unsubscribeEvents() {
        if (showSubscription != null) {
            showSubscription.dispose();
            showSubscription = null;
        }
        if (hideSubscription != null) {
            hideSubscription.dispose();
            hideSubscription = null;
        }
    }

    private void subscribeEvents() {
        // Disposing any existing pair first means calling onStart and then onResume leaves one
        // subscription per event type, not two.
        unsubscribeEvents();
        showSubscription = eventBus.subscribe(LiveShowEvent.class, new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                LiveShowEvent liveShowEvent = (LiveShowEvent) o;
                // Only events whose video equals this presenter's video toggle the panel.
                if (video.equals(liveShowEvent.getVideo()))
                    view.setHidden(false);
            }
        });
        hideSubscription = eventBus.subscribe(LiveHideEvent.class, new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                LiveHideEvent liveHideEvent = (LiveHideEvent) o;
                if (video.equals(liveHideEvent.getVideo()))
                    view.setHidden(true);
            }
        });
    }

    @Override
    public void loadBalance() {
        if (balanceSubscription != null) {
            balanceSubscription.dispose();
            balanceSubscription = null;
        }
        // Emits the balance as an Integer, which setBalance turns into the label text.
        balanceSubscription = GiftRepository.getBalance()
                .subscribeWith(new io.reactivex.observers.DisposableObserver() {
                    @Override
                    public void onNext(Object o) {
                        Integer balance = (Integer) o;
                        view.setBalance(balance);
                    }

                    @Override
                    public void onError(Throwable t) {
                        L.d(t);
                        balanceSubscription = null;
                    }

                    @Override
                    public void onComplete() {
                        balanceSubscription = null;
                    }
                });
    }

    private void loadGifts() {
        if (giftsSubscription != null) {
            giftsSubscription.dispose();
            giftsSubscription = null;
        }
        // Arguments here are owner id, video id, then the viewer's uid; sendGift passes video id
        // before owner id.
        giftsSubscription = giftRepository
                .getGifts(video.ownerId, video.videoId, userProfile.uid)
                .subscribeWith(new io.reactivex.observers.DisposableObserver() {
                    @Override
                    public void onNext(Object o) {
                        List gifts = (List) o;
                        view.setProgress(false);
                        view.setAdapter(adapter);
                        // Items are appended to the existing list, and the adapter is set on the
                        // view again on each emission.
                        adapter.getGifts().addAll(gifts);
                        adapter.notifyDataSetChanged();
                        view.refreshLayout();
                    }

                    @Override
                    public void onError(Throwable t) {
                        L.d(t);
                        // On error the spinner is hidden but no adapter is set, so the list stays
                        // empty.
                        view.setProgress(false);
                        giftsSubscription = null;
                    }

                    @Override
                    public void onComplete() {
                        giftsSubscription = null;
                    }
                });
    }

    @Override
    public void onStop() {
        unsubscribeEvents();
    }

    @Override
    public final void onResume() {
        loadBalance();
        subscribeEvents();
    }

    @Override
    public void onDestroy() {
        unsubscribeEvents();
        if (giftsSubscription != null) {
            giftsSubscription.dispose();
            giftsSubscription = null;
        }
        // Disposing the timer keeps a delayed loadGifts from running after destroy.
        if (reloadTimer != null) {
            reloadTimer.dispose();
            reloadTimer = null;
        }
        if (balanceSubscription != null) {
            balanceSubscription.dispose();
            balanceSubscription = null;
        }
        if (showSubscription != null) {
            showSubscription.dispose();
            showSubscription = null;
        }
        if (hideSubscription != null) {
            hideSubscription.dispose();
            hideSubscription = null;
        }
    }

    @Override
    public void cancelSend() {
        if (sendSubscription != null) {
            sendSubscription.dispose();
            sendSubscription = null;
        }
    }

    @Override
    public void reloadGiftsDelayed() {
        if (firstLoad) {
            // firstLoad is cleared before the wait starts. A call that arrives during the wait
            // loads at once and cancels the timer.
            firstLoad = false;
            if (reloadTimer != null) {
                reloadTimer.dispose();
                reloadTimer = null;
            }
            // the first load is postponed by two seconds
            reloadTimer = Observable
                    .timer(2000L, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            // observeOn delivers this on the Android main thread, so loadGifts
                            // updates views from there.
                            loadGifts();
                        }
                    });
        } else {
            if (reloadTimer != null) {
                reloadTimer.dispose();
                reloadTimer = null;
            }
            loadGifts();
        }
    }

    @Override
    public CatalogedGift getSelectedGift() {
        return selectedGift;
    }

    @Override
    public void selectGift(CatalogedGift gift) {
        // Selecting the gift that is already selected clears the selection; e.g. tapping gift id 7
        // twice gives 7, then null.
        selectedGift = isSameGift(gift) ? null : gift;
        // Only on-screen rows are updated here; rows bound later read the selection through
        // getSelectedGift in onBindViewHolder. A range of {3, 8} touches rows 3 through 8
        // inclusive.
        int[] range = view.getVisibleRange();
        for (int i = range[0]; i <= range[1]; i++) {
            CatalogedGift gift2 = adapter.getGifts().get(i);
            adapter.setItemSelected(i, isSameGift(gift2));
        }
        // The button shows its send state only while a gift is selected.
        view.setButtonSelectedState(selectedGift != null);
    }

    private boolean isSameGift(CatalogedGift gift) {
        return selectedGift != null && selectedGift.gift.id == gift.gift.id;
    }

    @Override
    public void sendGift() {
        if (sendSubscription != null) {
            sendSubscription.dispose();
            sendSubscription = null;
        }
        // On API 21 and later the static ConfirmationActivity flags are set before the request,
        // whether or not a gift is selected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConfirmationActivity.fullscreen = true;
            ConfirmationActivity.transitionsDisabled = true;
        }

        // Captured in a final local so the observer updates the gift that was sent even if the
        // selection changes before the response.
        final CatalogedGift gift = selectedGift;
        if (gift != null) {
            sendSubscription = giftRepository
                    .sendGift(video.videoId, video.ownerId, gift.gift.id)
                    .subscribeWith(new io.reactivex.observers.DisposableObserver() {
                        @Override
                        public void onNext(Object o) {
                            GiftSentResponse giftSentResponse = (GiftSentResponse) o;
                            // A successful send refreshes the balance and records a stat event.
                            loadBalance();
                            LiveStat.sendGift().send();

                            // For limited gifts the server's remaining count is written into the
                            // catalog object. When it drops to zero or below, the price falls back
                            // to the full price; e.g. giftsLeft 0 replaces price and priceLabel
                            // with fullPrice and fullPriceLabel.
                            if (gift != null && gift.isLimited()) {
                                gift.remaining = giftSentResponse.giftsLeft;
                                if (giftSentResponse.giftsLeft <= 0) {
                                    gift.price = gift.fullPrice;
                                    gift.priceLabel = gift.fullPriceLabel;
                                }
                                // Visible rows are rebound so the new count and price show; other
                                // rows pick them up on their next bind.
                                int[] range = view.getVisibleRange();
                                for (int i = range[0]; i <= range[1]; i++) {
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            L.d(t);
                            sendSubscription = null;
                        }

                        @Override
                        public void onComplete() {
                            sendSubscription = null;
                        }
                    });
        }
    }
}
