/*
 * Declares the contracts between the live chat view and its presenter. ChatEvents accepts incoming
 * stream events, ChatPresenter adds the actions a chat row can trigger, and ChatView is the
 * surface the presenter drives.
 */
package sova.x.live.views.chat;

import sova.x.UserProfile;
import sova.api.Group;
import sova.api.VideoFile;
import sova.x.live.api.models.LiveEventModel;
import sova.x.live.base.BasePresenter;
import sova.x.live.base.BaseView;

public interface ChatContract {

    interface ChatEvents extends BasePresenter {

        /**
         * When fromSelf is true, the comment was just posted by the current user, and the
         * presenter uses this to drop the server's echo of it.
         */
        void addEvent(LiveEventModel model, boolean fromSelf);

        void removeEvent(LiveEventModel model);

        void announceSubscription(LiveEventModel model, Group group, UserProfile userProfile);

        void announceShared(LiveEventModel model, VideoFile file);

        void announceFriendEnter(LiveEventModel model);
    }

    /**
     * Row views receive this interface, so each user action on a comment ends up in one of these
     * methods.
     */
    interface ChatPresenter extends ChatEvents {

        void copyText(String text);

        void reportComment(int ownerId, int id);

        void likeComment(int ownerId, int commentId);

        void unlikeComment(int ownerId, int commentId);

        boolean isOwnComment(int id);

        boolean isLikedComment(int ownerId, int commentId);

        void showProfile(int userId);

    }

    interface ChatView extends BaseView<ChatPresenter> {

        void setAdapter(ChatAdapter adapter);

        void scrollToNewest();

        ChatPresenter getPresenter();
    }

}
