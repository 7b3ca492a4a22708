package sova.x.fragments;

import org.json.JSONObject;

import java.util.Iterator;

import sova.api.ApiRequest2;

/**
 * One API call of an HTML game (HtmlGameFragment's bridge): the method with the page's parameters (a JSON object),
 * sent as the player; the whole answer (ResponseStringConsumer), or an API error as {"error": ...}
 * (ErrorResponseConsumer), goes back to the page's function val$c.
 */
final class GameApiCall implements Runnable {
    final HtmlGameFragment.GameBridge this$1;
    final String val$c;
    private final String method;
    private final String params;

    GameApiCall(HtmlGameFragment.GameBridge bridge, String method, String params, String c) {
        this.this$1 = bridge;
        this.method = method;
        this.params = params;
        this.val$c = c;
    }

    @Override
    public void run() {
        ApiRequest2<String> request = new ApiRequest2<String>(method) {
            @Override
            public Object parseResponse(JSONObject response) {
                return response.toString();
            }
        };
        try {
            JSONObject p = params == null || params.isEmpty() ? new JSONObject() : new JSONObject(params);
            for (Iterator<String> keys = p.keys(); keys.hasNext(); ) {
                String key = keys.next();
                request.param(key, p.get(key).toString());
            }
        } catch (Exception e) {
            this$1.this$0.sendCallback(val$c, "{\"error\":{\"error_code\":100,\"error_msg\":\"params\"}}");
            return;
        }
        request.toObservable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ResponseStringConsumer(this), new ErrorResponseConsumer(this));
    }
}
