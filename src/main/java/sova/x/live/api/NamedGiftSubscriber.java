package sova.x.live.api;

import io.reactivex.observers.DisposableObserver;

import sova.x.UserProfile;
import sova.app.utils.L;

/**
 * Handles the profile fetched for a type 3 event. It passes the event's text, received as name,
 * and the sender's profile to the donation presenter as a text donation. On error or completion it
 * removes itself from the dispatcher's subscription list.
 */
final class NamedGiftSubscriber extends DisposableObserver {
    final LiveEventDispatcher dispatcher;
    final String name;

    NamedGiftSubscriber(LiveEventDispatcher dispatcher, String name) {
        this.dispatcher = dispatcher;
        this.name = name;
    }

    @Override
    public final void onNext(Object t) {
        UserProfile profile = (UserProfile) t;
        dispatcher.donationView
                .addTextDonation(
                        name,
                        profile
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
