/*
 * Passes a successful game API response string unchanged to the owning fragment's sendCallback,
 * under the GameApiCall's callback id val$c.
 */
package sova.x.fragments;

import io.reactivex.functions.Consumer;

final class ResponseStringConsumer implements Consumer {
    final GameApiCall this$2;

    ResponseStringConsumer(GameApiCall apiCall) {
        this.this$2 = apiCall;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        this.this$2.this$1.this$0.sendCallback(this.this$2.val$c, (String) obj);
    }
}
