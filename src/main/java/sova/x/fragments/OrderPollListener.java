/*
 * Polls an order's status while it reads "wait". Each retry is posted one second later through
 * OrderPollRetry, which calls checkOrderStatus with attempt + 1. Any other status is handed to
 * val$listener, and so is an API error.
 */
package sova.x.fragments;

import sova.x.R;
import sova.x.ViewUtils;
import sova.api.ApiRequest2.ApiError;
import sova.api.Order2;
import sova.api.ResultListener;

final class OrderPollListener implements ResultListener {
    final int val$attempt;
    final String val$finalMessage;
    final ResultListener val$listener;
    final String val$method;
    final HtmlGameFragment this$0;

    OrderPollListener(HtmlGameFragment htmlGameFragment, int i, ResultListener resultListener, String str, String str2) {
        this.this$0 = htmlGameFragment;
        this.val$attempt = i;
        this.val$listener = resultListener;
        this.val$method = str;
        this.val$finalMessage = str2;
    }

    @Override
    public final void onResult(Object result) {
        Order2 order = (Order2) result;
        if (order.status.equals("wait")) {
            // Polling gives up once the attempt count passes 10. It then reports a client-side
            // ApiError with code 1 and the localized error text as both messages.
            if (this.val$attempt > 10) {
                String error = this.this$0.getResources().getString(R.string.error);
                this.val$listener.onError(new ApiError(1, "html_game_client", error, error, null));
            } else {
                ViewUtils.postDelayed(new OrderPollRetry(this, order), 1000L);
            }
        } else {
            this.val$listener.onResult(order);
        }
    }

    @Override
    public final void onError(ApiError error) {
        this.val$listener.onError(error);
    }
}
