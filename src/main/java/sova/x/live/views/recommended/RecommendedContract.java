/*
 * Pairs the presenter and view roles of the recommended-owners list. The presenter owns the
 * OwnersAdapter and reacts to owner clicks and load results. The view only switches the progress,
 * error, hidden and selection state that the presenter asks for.
 */
package sova.x.live.views.recommended;

import android.support.v7.widget.RecyclerView;

import sova.x.api.models.VideoOwner;
import sova.x.live.base.BasePresenter;
import sova.x.live.base.BaseView;
import sova.x.live.base.LiveStat;

public interface RecommendedContract {

    interface RecommendedPresenter extends BasePresenter {
        void onOwnerClick(VideoOwner model);
        OwnersAdapter getAdapter();
        void onLoadFinished(boolean success);
        boolean isDataLoaded();
        void reportViewTime();
        void stopTracking();
        /**
         * Screen type reported with LiveStat, telling an end screen apart from normal viewing.
         */
        LiveStat.LiveScreenType getScreenType();
    }


    interface RecommendedView extends BaseView<RecommendedPresenter> {
        void setAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter);
        void setProgressVisibility(boolean isVisible);
        void setErrorVisibility(boolean isVisible);
        void setHidden(boolean hidden);
        /**
         * scrollToPosition moves the list to a row, and setSelectedPosition marks a row as chosen.
         * The presenter uses the first on end screens and the second for owner-select events.
         */
        void scrollToPosition(int position);
        void setSelectedPosition(int position);
        void highlightPosition(int position);

        void reset();

        /** Shows the adapter's changed items. */
        void refresh();
    }
}
