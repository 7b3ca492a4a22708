package sova.live.views.gifts;

import sova.x.api.models.CatalogedGift;
import sova.x.live.base.BaseView;

/**
 * The gifts panel of a live video: the presenter loads the catalog and the balance and sends the
 * chosen gift; the listener (the panel view) shows them.
 */
public interface GiftContract {

    interface GiftsPresenter {
        void onStart();

        void onResume();

        void onStop();

        void onDestroy();

        void loadBalance();

        void reloadGiftsDelayed();

        CatalogedGift getSelectedGift();

        void selectGift(CatalogedGift gift);

        void sendGift();

        void cancelSend();
    }

    interface GiftsListener extends BaseView<GiftsPresenter> {
        void setPresenter(GiftsPresenter presenter);

        void setAdapter(GiftAdapter adapter);

        void setProgress(boolean progress);

        void refreshLayout();

        int[] getVisibleRange();

        void setButtonSelectedState(boolean selected);

        void setBalance(int balance);

        void setHidden(boolean hidden);

        /** Shows the panel when hidden, hides it when shown. */
        void toggle();

        void onResume();

        void onStop();

        void onDestroy();
    }
}
