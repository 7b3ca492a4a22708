/*
 * Routes incoming live events, selected by their numeric type, to the chat, like, and donation
 * presenters that were set on it. Instances are built with create() and configured through chained
 * setters. Some types are shown at once. Others first fetch the sender's profile through
 * LiveUserRepository, and a helper observer then finishes the work once the profile arrives. Those
 * observers are kept in subscriptions, remove themselves when they end, and are all disposed by
 * unsubscribeAll.
 */
package sova.x.live.api;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

import sova.x.UserProfile;
import sova.x.api.models.VideoOwner;
import sova.x.live.api.models.LiveEventModel;
import sova.x.live.views.chat.ChatContract;
import sova.x.live.views.likes.LikeContract;
import sova.x.live.views.donation.DonationContracts;
import sova.live.views.gifts.GiftContract;

public final class LiveEventDispatcher {
    /**
     * Package-private so that the helper observers in this package can call back into the
     * presenter.
     */
    ChatContract.ChatPresenter chatView;
    private LikeContract.LikePresenter streamView;
    private GiftContract.GiftsPresenter giftsView;
    DonationContracts.DonationPresenter donationView;

    private LiveUserRepository cache = LiveUserRepository.getInstance();
    private GiftRepository giftRepository = GiftRepository.getInstance();

    /**
     * Holds observers whose fetch is still pending. Each observer removes itself on error or
     * completion. The list is not synchronized.
     */
    List<DisposableObserver> subscriptions = new ArrayList<>();
    /**
     * Used by helper observers for its group, profile and video, and by the type 5 gift lookup.
     */
    VideoOwner owner;
    private UserProfile profile;

    public static LiveEventDispatcher create() {
        return new LiveEventDispatcher();
    }

    private LiveEventDispatcher() { }

    public final LiveEventDispatcher setChatView(ChatContract.ChatPresenter chatView) {
        this.chatView = chatView;
        return this;
    }

    public final LiveEventDispatcher setStreamView(LikeContract.LikePresenter streamView) {
        this.streamView = streamView;
        return this;
    }

    public final LiveEventDispatcher setGiftsView(GiftContract.GiftsPresenter giftView) {
        this.giftsView = giftView;
        return this;
    }

    public final LiveEventDispatcher setDonationView(DonationContracts.DonationPresenter donationView) {
        this.donationView = donationView;
        return this;
    }

    public final LiveEventDispatcher setOwner(VideoOwner owner) {
        this.owner = owner;
        return this;
    }

    public final LiveEventDispatcher setProfile(UserProfile profile) {
        this.profile = profile;
        return this;
    }

    /**
     * Disposes every observer still pending, so no presenter is called back afterwards, then
     * empties the list.
     */
    public final void unsubscribeAll() {
        for (DisposableObserver subscription : subscriptions) {
            subscription.dispose();
        }
        subscriptions.clear();
    }

    /**
     * Picks the image source in this order: the image object at size 256, then imageUrl, then a
     * fixed URL template filled in with stickerId.
     */
    private static String getStickerUrl(LiveEventModel event) {
        String url;
        if (event.image != null) {
            url = event.image.getUrl(256);
        } else if (event.imageUrl != null) {
            url = event.imageUrl;
        } else {
            url = String.format("https://vk.com/images/stickers/%s/256b.png#stick", event.stickerId);
        }
        return url;
    }

    /**
     * Does nothing until the chat, stream and gifts presenters are all set. donationView is not
     * part of that check, although types 3 and 5 use it through their observers. Types not listed
     * in the switch are ignored.
     */
    public final void dispatch(LiveEventModel event) {
        if (chatView == null
                || streamView == null
                || giftsView == null) return;
        switch (event.type) {
            case 1: {
                DisposableObserver subscription = cache.fetchUser(event.userId)
                        .subscribeWith(new ModelEventSubscriber(this, event));
                subscriptions.add(subscription);
                break;
            }
            // A sticker is shown directly on the stream as a like. The current time is its
            // timestamp.
            case 12: {
                this.streamView.showLikeFromUrl(
                        event.userId,
                        getStickerUrl(event),
                        System.currentTimeMillis(),
                        false
                );
                break;
            }
            // Types 10 and 11 take the same path: the chat announces a subscription once the
            // profile has been fetched.
            case 11:
            case 10: {
                DisposableObserver subscription = cache.fetchUser(event.userId)
                        .subscribeWith(new EventProfileSubscriber(this, event));
                subscriptions.add(subscription);
                break;
            }
            // A message with a sticker id is shown as a sticker like; otherwise it is added to the
            // chat at once, without fetching the profile.
            case 2: {
                if (event.stickerId != 0) {
                    this.streamView.showLikeFromUrl(
                            event.userId,
                            getStickerUrl(event),
                            System.currentTimeMillis(),
                            false
                    );
                } else {
                    chatView.addEvent(event, false);
                }
                break;
            }
            case 13: {
                DisposableObserver subscription = cache.fetchUser(event.userId)
                        .subscribeWith(new ChatEventSubscriber(this, event));
                subscriptions.add(subscription);
                break;
            }
            // The event's text is passed on as the name shown in the text donation.
            case 3: {
                DisposableObserver subscription = cache.fetchUser(event.userId)
                        .subscribeWith(new NamedGiftSubscriber(
                                this,
                                event.text)
                        );
                subscriptions.add(subscription);
                break;
            }
            // Runs the profile fetch and the gift lookup together. zip emits once both sides have
            // produced a value, pairing them through ProfileGiftCombiner. If either side fails,
            // for example when GiftIdFilter finds no gift with this id, the observer's onError
            // runs instead.
            case 5: {
                DisposableObserver subscription = (DisposableObserver) Observable.zip(
                        cache.fetchUser(event.userId),
                        giftRepository
                                .getGifts(owner.ownerId, owner.videoId, profile.uid)
                                .flatMap(new GiftIdFilter(
                                        giftRepository,
                                        event.giftId)
                                ),
                        new ProfileGiftCombiner(this)
                )
                        .subscribeWith(new GiftPairSubscriber(
                                this,
                                event.amount)
                        );
                subscriptions.add(subscription);
                break;
            }
            // A plain like, shown at once for the user, with no profile fetch.
            case 7: {
                this.streamView.showLike(event.userId, System.currentTimeMillis(), false);
                break;
            }
        }
    }
}
