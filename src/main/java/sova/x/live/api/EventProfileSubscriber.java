/*
 * Handles the user profile fetched for event types 10 and 11. It stores the profile on the event
 * model and has the chat presenter announce a subscription, passing the owner's group and profile.
 * On error or completion it removes itself from the dispatcher's subscription list; errors are
 * only logged.
 */
package sova.x.live.api;

import io.reactivex.observers.DisposableObserver;

import sova.x.UserProfile;
import sova.x.live.api.models.LiveEventModel;
import sova.app.utils.L;

final class EventProfileSubscriber extends DisposableObserver {
    final LiveEventDispatcher dispatcher;
    final LiveEventModel model;

    EventProfileSubscriber(LiveEventDispatcher dispatcher, LiveEventModel model) {
        this.dispatcher = dispatcher;
        this.model = model;
    }

    @Override
    public final void onNext(Object t) {
        UserProfile profile = (UserProfile) t;
        model.user = profile;
        dispatcher.chatView
                .announceSubscription(
                        model,
                        dispatcher.owner.group,
                        dispatcher.owner.profile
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
