package sova.x.live.base.retry;

import io.reactivex.b.f;
import io.reactivex.k;
import io.reactivex.l;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Class holds call object for cancel request after disposing of subscription
 */
public class CancelableSingle<T> implements l<T> {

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
     * Registers a callback whose a() runs cancel().
     */
    @Override public void a(k<T> emitter) throws Exception {
        emitter.a(new f() {
            @Override public final void a() throws Exception {
                cancel();
            }
        });
    }
}
