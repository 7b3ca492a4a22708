package sova.x.live.views.addbutton;

import android.content.Context;

import sova.x.live.base.BasePresenter;
import sova.x.live.base.BaseView;
import sova.x.live.base.LiveStat;

/**
 * Shared by the text button and the two image buttons; one presenter can drive several views at
 * once.
 */
public interface AddButtonContract {
    interface AddButtonView extends BaseView<AddButtonPresenter> {
        /**
         * isGray picks the pale colours or the "added" image; only AddButtonView reads text and
         * showArrow.
         */
        void update(final String text, final boolean showArrow, final boolean isGray);
        void setVisible(boolean isVisible);

        AddButtonPresenter getPresenter();

        void onAttached();

        void onDetached();

        void onReset();
    }

    interface AddButtonPresenter extends BasePresenter {
        void setContext(Context context);
        void setScreenType(LiveStat.LiveScreenType screenType);
        void attachView(AddButtonView view);
        void onActionClick();

        /** Shows the button for the owner's current state. */
        void refresh();

        void cancelRequest();

        void stopRequest();

        /** Reloads the owner's state (the button was tapped while nothing was pending). */
        void onClickWhileIdle();
    }
}
