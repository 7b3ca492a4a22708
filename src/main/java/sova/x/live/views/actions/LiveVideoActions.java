package sova.x.live.views.actions;

import sova.x.live.base.BasePresenter;
import sova.x.live.base.BaseView;

/**
 * The "more" menu of a live video: the button that opens it and the presenter that runs its actions.
 */
public interface LiveVideoActions {

    interface HighlightButtonContract extends BaseView<LiveVideoActionsPresenter> {
        /** Opens the menu; the presenter calls it once the menu state is fresh. */
        void showMenu();
    }

    interface LiveVideoActionsPresenter extends BasePresenter {
        void onCreate();

        void onStart();

        void onStop();

        void onDestroy();

        void addVideo();

        void removeVideo();

        void share();

        void report();

        void blockNotifications(boolean block);

        boolean isLiveEnabled();

        boolean isInMyVideos();

        boolean areNotificationsBlocked();

        boolean canHide();

        /** Fetches the menu state, then opens the menu. */
        void refreshState();

        void hideUser();

        void unhideUser();

        void copyLink();

        boolean isOwnVideo();

        boolean isUserBlocked();
    }
}
