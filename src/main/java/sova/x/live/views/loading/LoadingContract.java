package sova.x.live.views.loading;

import sova.x.live.views.upcoming.UpcomingContract;

/**
 * The main panel of a live page that shows no stream yet (the broadcast is upcoming).
 */
public interface LoadingContract {

    interface LoadingView extends UpcomingContract.View {
    }
}
