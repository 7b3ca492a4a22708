package sova.x.fragments;

import io.reactivex.b.g;

final class ResponseStringConsumer implements g {
    final GameApiCall this$2;

    ResponseStringConsumer(GameApiCall apiCall) {
        this.this$2 = apiCall;
    }

    @Override
    public final void a(Object obj) throws Exception {
        // Passes the raw response string back along with the call's val$c.
        HtmlGameFragment.access$6100(this.this$2.this$1.this$0, this.this$2.val$c, (String) obj);
    }
}
