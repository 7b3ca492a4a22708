/*
 * Binds a friend request or suggestion row. The subtitle shows the request's message or, when that
 * is empty, the mutual friends text. The add and hide buttons pass the bound item, the choice and
 * the adapter position to the accept listener. Once the item is accepted, hidden or already a
 * friend, the add button is disabled and shows the outcome, and the hide button goes.
 */
package sova.ui.holder;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sova.x.R;
import sova.x.RequestUserProfile;
import sova.x.UserProfile;
import sova.x.callbacks.AcceptListener;
import sova.x.callbacks.ItemClickListener;

/**
 * A friend request or suggestion row: the user, a line (the request's message or the mutual friends) and the add and hide
 * buttons; once decided, the buttons give way to the decision.
 */
public class FriendRequestHolder extends UserHolder<RequestUserProfile> {

    protected final String statsName;
    private final TextView positiveView;
    private final TextView negativeView;
    private AcceptListener<RequestUserProfile, Boolean> acceptListener;
    /**
     * Cleared by withoutNegativeButton; bind reads it so that rebinding an undecided row does not
     * show the hide button again.
     */
    private boolean negativeButton = true;

    public FriendRequestHolder(@NonNull ViewGroup parent, String statsName) {
        super(parent, R.layout.friend_request_item, true, false, false);
        this.statsName = statsName;
        positiveView = findView(R.id.positive);
        negativeView = findView(R.id.negative);
        positiveView.setOnClickListener(v -> decide(true));
        negativeView.setOnClickListener(v -> decide(false));
    }

    public FriendRequestHolder withListeners(ItemClickListener<UserProfile> profileClickListener, AcceptListener<RequestUserProfile, Boolean> acceptListener) {
        setItemClickListener(profileClickListener);
        this.acceptListener = acceptListener;
        return this;
    }

    public FriendRequestHolder withoutNegativeButton() {
        negativeButton = false;
        negativeView.setVisibility(View.GONE);
        return this;
    }

    /**
     * A click does nothing until both an item is bound and withListeners has set the accept
     * listener.
     */
    private void decide(boolean accept) {
        RequestUserProfile item = getItem();
        if (item != null && acceptListener != null) {
            acceptListener.onAccept(item, accept, getAdapterPosition());
        }
    }

    @Override
    public void bind(RequestUserProfile item) {
        super.bind(item);
        if (subtitleView != null) {
            CharSequence line = !TextUtils.isEmpty(item.message) ? item.message : item.commonCountText;
            subtitleView.setText(line);
            // The line is hidden when both texts are empty, so the row takes no room for it.
            subtitleView.setVisibility(TextUtils.isEmpty(line) ? View.GONE : View.VISIBLE);
        }
        // accepted stays null while undecided; false means hidden, so the label reads hidden,
        // while true or an existing friend reads added.
        if (item.accepted == null && !item.isFriend) {
            positiveView.setEnabled(true);
            positiveView.setText(R.string.friends_add);
            negativeView.setVisibility(negativeButton ? View.VISIBLE : View.GONE);
        } else {
            positiveView.setEnabled(false);
            positiveView.setText(Boolean.FALSE.equals(item.accepted) ? R.string.friend_request_hidden : R.string.friend_request_added);
            negativeView.setVisibility(View.GONE);
        }
    }
}
