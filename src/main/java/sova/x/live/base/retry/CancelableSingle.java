package sova.x.live.base.retry;

import io.reactivex.functions.Cancellable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Class holds call object for cancel request after disposing of subscription
 */
public class CancelableSingle<T> implements ObservableOnSubscribe<T> {

    /**
     * The response and call are kept so cancel() can close and abort them.
     */
    protected Call call;
    protected Response response;

    /**
     * cancel call and close connection
     */
    protected final void cancel() {
        try {
            // The response is closed before the call is cancelled, and both are nulled so a repeat
            // cancel() does nothing.
            if (response != null) {
                response.close();
                response = null;
            }
            if (call != null) {
                call.cancel();
                call = null;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Registers a callback that runs cancel() when the subscription is disposed.
     */
    @Override public void subscribe(ObservableEmitter<T> emitter) throws Exception {
        emitter.setCancellable(new Cancellable() {
            @Override public final void cancel() throws Exception {
                CancelableSingle.this.cancel();
            }
        });
    }
}
