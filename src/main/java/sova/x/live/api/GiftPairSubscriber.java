package sova.x.live.api;

import android.util.Pair;

import io.reactivex.observers.DisposableObserver;

import sova.x.UserProfile;
import sova.x.api.models.CatalogedGift;
import sova.app.utils.L;

/**
 * Final observer of the gift event path (type 5). Each pair, holding a cataloged gift and the
 * sender's profile, is handed to the donation presenter together with the event's amount. On error
 * or completion it removes itself from the dispatcher's subscription list.
 */
final class GiftPairSubscriber extends DisposableObserver {
    final LiveEventDispatcher dispatcher;
    final int amount;

    GiftPairSubscriber(LiveEventDispatcher dispatcher, int amount) {
        this.dispatcher = dispatcher;
        this.amount = amount;
    }

    @Override
    public final void onNext(Object t) {
        Pair<CatalogedGift, UserProfile> pair = (Pair<CatalogedGift, UserProfile>) t;
        dispatcher.donationView
                .addGiftDonation(
                        pair.first,
                        pair.second,
                        amount
                );
    }

    @Override
    public final void onError(Throwable e) {
        L.d(e);

        dispatcher.subscriptions.remove(this);
    }

    @Override
    public final void onComplete() {
        dispatcher.subscriptions.remove(this);
    }
}
