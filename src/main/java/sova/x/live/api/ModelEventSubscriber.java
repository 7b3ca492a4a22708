package sova.x.live.api;

import io.reactivex.observers.DisposableObserver;

import sova.x.UserProfile;
import sova.x.live.api.models.LiveEventModel;
import sova.app.utils.L;

/**
 * Handles the profile fetched for a type 1 event. It stores the profile on the event model and
 * adds the event to the chat. On error or completion it removes itself from the dispatcher's
 * subscription list, and errors are only logged.
 */
final class ModelEventSubscriber extends DisposableObserver {
    final LiveEventDispatcher dispatcher;
    final LiveEventModel model;

    ModelEventSubscriber(LiveEventDispatcher dispatcher, LiveEventModel model) {
        this.dispatcher = dispatcher;
        this.model = model;
    }

    @Override
    public final void onNext(Object t) {
        UserProfile profile = (UserProfile) t;
        model.user = profile;
        dispatcher.chatView
                .addEvent(model, false);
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
