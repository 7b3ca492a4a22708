/*
 * Turns a failed game API call into a JSON error string and passes it through the owning
 * fragment's sendCallback, under the callback id val$c of the GameApiCall.
 */
package sova.x.fragments;

import io.reactivex.functions.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import sova.api.APIException;
import sova.app.utils.L;

final class ErrorResponseConsumer implements Consumer {
    final GameApiCall this$2;

    ErrorResponseConsumer(GameApiCall apiCall) {
        this.this$2 = apiCall;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        Throwable th = (Throwable) obj;
        // APIException is reported with its code. Other throwables are reported with their message only.
        if (th instanceof APIException) {
            APIException exception = (APIException) th;
            try {
                JSONObject error = new JSONObject();
                // The reply has the form {"error":{"error_code":code,"error_msg":descr}}.
                error.put("error_code", exception.code);
                error.put("error_msg", exception.descr);
                JSONObject resp = new JSONObject();
                resp.put("error", error);
                this.this$2.this$1.this$0.sendCallback(this.this$2.val$c, resp.toString());
            } catch (JSONException e) {
                L.e("HtmlGameFragment", e.getMessage(), e);
            }
        } else {
            try {
                JSONObject error = new JSONObject();
                // String.valueOf turns a null message into the text "null" instead of omitting the
                // field.
                error.put("error_msg", String.valueOf(th.getMessage()));
                JSONObject resp = new JSONObject();
                resp.put("error", error);
                this.this$2.this$1.this$0.sendCallback(this.this$2.val$c, resp.toString());
            } catch (JSONException e) {
                L.e("HtmlGameFragment", e.getMessage(), e);
            }
        }
    }
}
