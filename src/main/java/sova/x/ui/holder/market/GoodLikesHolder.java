/*
 * Shows like and share counters for a good and handles their actions. Liking is optimistic: the
 * good's liked flag and count change and are rebound at once. A LikeRequest then either confirms
 * the change with the server's count or rolls it back on error. Sharing opens the sharing sheet
 * after an auth check. Tapping the likes area opens the list of users who liked the good.
 */
package sova.x.ui.holder.market;

import android.view.ViewGroup;

import com.vk.sharing.Sharing;
import com.vk.sharing.action.ActionsInfo;
import com.vk.sharing.attachment.AttachmentInfoFactory;

import sova.x.R;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.api.wall.LikeRequest;
import sova.x.api.wall.LikesGetList;
import sova.x.auth.AuthSession;
import sova.x.auth.AuthUtils;
import sova.x.data.Good;
import sova.x.fragments.LikesListFragment;
import sova.ui.holder.BaseHolder;
import sova.x.ui.like.LikesViewHolder;

public final class GoodLikesHolder extends BaseHolder implements LikesViewHolder.Listener {

    final LikesViewHolder likesButton;

    @Override
    public final void bind(Object item) {
        Good good = (Good) item;
        // Passes the liked flag, the like count and the repost count; the two middle counters are
        // fixed at 0 and the second flag is false.
        likesButton.bind(good.liked != 0, false, good.likesCount, 0, 0, good.repostsCount);
        // Like and share are enabled only when availability is 0.
        likesButton.setLikeEnabled(good.availability == 0);
        likesButton.setShareEnabled(good.availability == 0);
    }

    public GoodLikesHolder(ViewGroup parent) {
        super(R.layout.post_view_likes, parent);
        likesButton = new LikesViewHolder(itemView);
        likesButton.setListener(this);
    }

    @Override
    public final void onLikeClicked() {
        final Good good = (Good) getItem();
        // liked holds the new state: it is true when the good was not liked before this tap. For
        // example, liked 0 with 5 likes becomes liked 1 with 6 likes.
        final boolean liked = good.liked == 0;
        if (!liked) {
            good.liked = 0;
            --good.likesCount;
        } else {
            good.liked = 1;
            ++good.likesCount;
        }
        // Rebinds immediately so the counter changes before the request returns.
        setItem(good);
        LikeRequest.create(good).setCallback(new ResultListener() {
            @Override
            public final void onResult(Object o) {
                LikeRequest.Response response = (LikeRequest.Response) o;
                // On success, the server's like count replaces the local estimate.
                good.liked = liked ? 1 : 0;
                good.likesCount = response.likes;
                setItem(good);
            }

            @Override
            public final void onError(ApiRequest2.ApiError error) {
                // Rolls back by restoring the previous flag and undoing the change of one; for
                // example, 6 goes back to 5 after a failed like.
                good.liked = !liked ? 1 : 0;
                good.likesCount += liked ? -1 : 1;
                setItem(good);
            }
        }).exec();
    }

    @Override
    public final void onSharesClicked() {
        Good good = (Good) getItem();
        // Sharing proceeds only when checkAuth returns true. A wall repost is offered only if the
        // good is repostable and not owned by the current user, while a plain repost needs only
        // canRepost.
        if (AuthUtils.checkAuth(itemView.getContext())) {
            Sharing.from(itemView.getContext())
                .withAttachment(AttachmentInfoFactory.fromGood(good))
                .withActions(new ActionsInfo.Builder()
                        .setWallRepostAllowed(good.canRepost && !AuthSession.isCurrentUser(good.ownerId))
                        .setRepostAllowed(good.canRepost)
                        .build())
                .share();
        }
    }

    @Override
    public final void onLikeContainerClicked() {
        Good good = (Good) getItem();
        // Lists the users who liked this good, identified by owner and id, using the MARKET type.
        new LikesListFragment.Builder(good.ownerId, good.id).setType(LikesGetList.Type.MARKET)
                .go(itemView.getContext());
    }
}
