/*
 * Contract for the live stream's write panel. The presenter side sends comments, super comments,
 * stickers and likes, keeps drafts, wires the like, chat and gift listeners and follows the screen
 * lifecycle. The view side is what the presenter drives: input state, counters, red dot, buttons,
 * header, sticker picker and like animation.
 */
package sova.x.live.views.write;

import sova.x.live.base.BasePresenter;
import sova.x.live.base.BaseView;
import sova.x.live.views.chat.ChatContract;
import sova.live.views.gifts.GiftContract;
import sova.x.live.views.likes.LikeContract;

public interface WriteContract {
    interface WritePresenterContract extends BasePresenter {
        void scheduleStickerClear();
        void sendSticker(int id, String previewUrl);
        void sendComment(String text);
        void sendSuperComment(String text);
        void saveDraft(String draft);
        String loadDraft();
        void setLikeListener(LikeContract.LikeEvents listener);
        void setChatListener(ChatContract.ChatEvents listener);
        void setGiftsListener(GiftContract.GiftsListener listener);
        boolean isCommentsAllowed();
        boolean isSuperCommentsAllowed();
        void setLikeEnabled(boolean enabled);
        void sendLike();
        void showGifts();
        void openCarousel();
        void showDaBox();
        void cancelSuperComment();

        void onStart();

        void onPause();

        void onResume();

        void onDestroy();
    }

    interface WriteView extends BaseView<WritePresenterContract> {
        void setState(State state);
        void clearInput();
        void showCounters();
        void showSuperMessageButton();
        void setSuperMessageStatus(boolean isEnabled);
        void setRedDot(boolean needToShow);
        void showCarouselButton();
        void refreshHeader();
        void hideStickerPicker();
        void showLikeAnimation();
        void showRedDotOff();
    }

    /**
     * WritePresenter picks FULL when the video allows comments and NO_COMMENTS otherwise.
     */
    enum State {
        FULL,
        NO_COMMENTS
    }
}
