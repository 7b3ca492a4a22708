/*
 * Consumer that ignores every value; NewPhotosResponseHandler uses it when no new photos are
 * reported.
 */
package sova.x.fragments;

import io.reactivex.functions.Consumer;

final class NoOpConsumer implements Consumer {
    final NewPhotosResponseHandler handler;

    NoOpConsumer(NewPhotosResponseHandler newPhotosResponseHandler) {
        this.handler = newPhotosResponseHandler;
    }

    @Override
    public final void accept(Object obj) throws Exception {
    }
}
