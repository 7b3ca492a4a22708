package sova.x.live.views.upcoming;

import sova.x.live.base.BasePresenter;
import sova.x.live.base.BaseView;

/**
 * The page of a broadcast that has not started yet.
 */
public interface UpcomingContract {

    interface View extends BaseView<Presenter> {
        /** Who broadcasts and what. */
        void setInfo(String ownerName, String title);
    }

    interface Presenter extends BasePresenter {
    }
}
