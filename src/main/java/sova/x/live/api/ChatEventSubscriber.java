/*
 * Handles the user profile fetched for a share event (type 13 in LiveEventDispatcher.dispatch). It
 * stores the profile on the event model and has the dispatcher's chat presenter announce the share
 * together with the owner's video. On error or completion it removes itself from the dispatcher's
 * subscription list, so that list keeps only observers that are still waiting.
 */
package sova.x.live.api;

import io.reactivex.observers.DisposableObserver;

import sova.x.UserProfile;
import sova.x.live.api.models.LiveEventModel;
import sova.x.live.views.chat.ChatContract;
import sova.app.utils.L;

final class ChatEventSubscriber extends DisposableObserver {
    final LiveEventDispatcher dispatcher;
    final LiveEventModel model;

    ChatEventSubscriber(LiveEventDispatcher dispatcher, LiveEventModel model) {
        this.dispatcher = dispatcher;
        this.model = model;
    }

    @Override
    public final void onNext(Object t) {
        UserProfile profile = (UserProfile) t;
        model.user = profile;
        ChatContract.ChatPresenter chatPresenter = dispatcher
                .chatView;

        chatPresenter
                .announceShared(model,
                        dispatcher.owner.video);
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
