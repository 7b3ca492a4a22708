/*
 * Declares the presenter and view contract for a swipeable pager of live videos. The presenter
 * answers per-position titles and descriptions, follows start, stop and destroy, and builds the
 * pager. The view receives the adapter and the selected position, and reports its current position
 * and swipe state.
 */
package sova.live.views.liveswipe;

import android.view.Window;

import com.vk.core.widget.LifecycleHandler;
import com.vk.imageloader.view.VKImageView;

import sova.x.live.NavigationCallback;
import sova.x.live.VideoOwnerListener;
import sova.x.live.LiveController;
import sova.x.live.base.BasePresenter;
import sova.x.live.base.BaseView;
import sova.x.live.views.recommended.RecommendedContract;

public interface LiveSwipeContract {
    interface SwipePresenter extends BasePresenter {
        String getPageDescription(int position);

        String getPageTitle(int position);

        VideoOwnerListener getLiveItem();

        LiveController getLiveController();

        NavigationCallback getLiveRouter();

        void onStart();

        void onStop();

        void onDestroy();

        void selectPage(int position);

        LifecycleHandler getLifecycleHandler();

        /** Builds the pager over the current owner and starts loading the others. */
        void bindPager();
    }

    interface SwipeView extends BaseView<SwipePresenter> {

        Window getHostWindow();

        void setPagerAdapter(VideoPagerAdapter livePagerAdapter);

        /**
         * Reports whether a user swipe is in progress, so the presenter can check before changing
         * the pager.
         */
        boolean isSwiping();

        void setSelectedPosition(int position);

        boolean removeCallbacks(Runnable runnable);

        void startPlayback();

        void prepareContent();

        RecommendedContract.RecommendedView getRecommendedView();

        /**
         * Position of the page shown now, in the same indexing as selectPage and
         * setSelectedPosition.
         */
        int getCurrentPosition();

        VKImageView getInnerCover();

        /** False while the pager cannot take list changes (a swipe is under way). */
        boolean canUpdate();

    }
}
