/*
 * Declares a view that shows the streamer's name, avatar, verification icon, viewer count and
 * optional balance, and a presenter that opens the streamer's profile and applies pushed count
 * updates.
 */
package sova.x.live.views.spectators;

import android.graphics.drawable.Drawable;

import sova.x.api.models.LiveSpectators;
import sova.x.live.base.BasePresenter;
import sova.x.live.base.BaseView;

public interface SpectatorsContract {
    interface SpectatorsView extends BaseView<SpectatorsPresenter> {
        void setCurrentViewers(int countLive);

        void setBalance(boolean balanceIvIsVisible, int countDA);

        void setProfile(String name, String avatar, Drawable isVerify);

    }

    interface SpectatorsPresenter extends BasePresenter {
        void openProfile();

        void update(LiveSpectators fromPush);

    }
}
