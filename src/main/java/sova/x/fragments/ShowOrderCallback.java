/*
 * Ends an order dialog. It closes the progress dialog and reports the order outcome to the
 * fragment through onOrderResult.
 */
package sova.x.fragments;

import android.app.ProgressDialog;

import sova.x.ViewUtils;
import sova.api.ApiRequest2.ApiError;
import sova.api.Order2;
import sova.api.ResultListener;
import sova.app.utils.L;

final class ShowOrderCallback implements ResultListener {
    final ProgressDialog val$progressDialog;
    final HtmlGameFragment this$0;

    ShowOrderCallback(HtmlGameFragment htmlGameFragment, ProgressDialog progressDialog) {
        this.this$0 = htmlGameFragment;
        this.val$progressDialog = progressDialog;
    }

    @Override
    public final void onResult(Object result) {
        Order2 order = (Order2) result;
        ViewUtils.dismissSafely(this.val$progressDialog);
        // Only the status "charged" counts as success; a null or any other status gives "fail".
        String result2 = (order.status != null && order.status.equals("charged")) ? "success" : "fail";
        this.this$0.onOrderResult(result2);
    }

    @Override
    public final void onError(ApiError error) {
        // The error is logged and the dialog is closed before "fail" is reported, as on the
        // success path.
        L.e(HtmlGameFragment.TAG, "processShowOrderBox failed: " + error.toString());
        ViewUtils.dismissSafely(this.val$progressDialog);
        this.this$0.onOrderResult("fail");
    }
}
