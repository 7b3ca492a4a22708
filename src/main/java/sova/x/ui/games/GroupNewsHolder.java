/*
 * Shows a subscribe or unsubscribe button for a games news group and toggles membership through
 * the API. The bound SubscriptionState carries the group id and the current subscription flag. A
 * tap sends LeaveGroup or JoinGroup wrapped in a progress indicator. The callbacks in
 * SubscribeCallback and UnsubscribeCallback then flip the flag in that same state object and
 * relabel the button once the server confirms.
 */
package sova.x.ui.games;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import sova.x.R;
import sova.api.ApiRequest2;
import sova.api.groups.JoinGroup;
import sova.api.groups.LeaveGroup;
import sova.ui.holder.BaseHolder;

public final class GroupNewsHolder extends BaseHolder implements View.OnClickListener {

    /**
     * Mutable per-row state shared between this holder and its callbacks; the callbacks write
     * subscribed directly, so the label follows the server result rather than the tap itself.
     */
    public static final class SubscriptionState {
        public SubscriptionState(int i, boolean s) {
            groupId = i;
            subscribed = s;
        }

        int groupId;
        boolean subscribed;
    }

    TextView subscribeButton;

    @Override
    public final void bind(Object item) {
        // The label names the action a tap will perform: a subscribed state shows unsubscribe, any
        // other state shows subscribe.
        final SubscriptionState state = (SubscriptionState) item;
        subscribeButton.setText(state.subscribed ? R.string.games_group_news_unsubscribe
                : R.string.games_group_news_subscribe);
    }

    public GroupNewsHolder(@NonNull Context context) {
        super(R.layout.apps_news_title, context);
        subscribeButton = (TextView) findView(R.id.subscribe);
        subscribeButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        // Taps before an item is bound do nothing. The state is not changed here; it changes only
        // in the callback's onSuccess.
        if (getItem() != null) {
            if (((SubscriptionState) getItem()).subscribed) {
                ApiRequest2<Boolean> request = new LeaveGroup(((SubscriptionState) getItem()).groupId)
                        .setCallback(new UnsubscribeCallback(this, null))
                        .wrapProgress(itemView.getContext());
                itemView.getContext();
                request.exec();
            } else {
                ApiRequest2<Boolean> request = JoinGroup.create(((SubscriptionState) getItem()).groupId, false)
                        .setCallback(new SubscribeCallback(this, null))
                        .wrapProgress(itemView.getContext());
                itemView.getContext();
                request.exec();
            }
        }
    }
}
