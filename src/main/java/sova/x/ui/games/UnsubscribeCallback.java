/*
 * Handles the result of a leave-group request started by GroupNewsHolder, mirroring
 * SubscribeCallback. Success clears the subscribed flag on the holder's bound state and relabels
 * the button to subscribe; an error raises an alert dialog.
 */
package sova.x.ui.games;

import android.content.Context;

import sova.x.AlertDialogs;
import sova.x.R;
import sova.api.ApiCallback;
import sova.api.ApiRequest2;

final class UnsubscribeCallback extends ApiCallback {
    final GroupNewsHolder holder;

    UnsubscribeCallback(GroupNewsHolder holder, Context context) {
        super((Context) null);
        this.holder = holder;
    }

    @Override
    public final void onSuccess() {
        ((GroupNewsHolder.SubscriptionState) holder.getItem()).subscribed = false;
        holder.subscribeButton.setText(R.string.games_group_news_subscribe);
    }

    @Override
    public final void onError(ApiRequest2.ApiError apiError) {
        // A normalized code of 15 picks the blacklist message; every other code gets the generic
        // error text.
        new AlertDialogs.Builder(holder.itemView.getContext())
                .setTitle(R.string.error)
                .setMessage(ApiRequest2.normalizeErrorCode(apiError.errorCode) == 15 ? R.string.page_blacklist : R.string.err_text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
