/*
 * Fills a spectators view as soon as it is built. The constructor pushes the profile, balance and
 * viewer count to the view, so the view must exist and have a context at that point. update later
 * replaces the counts from push events. openProfile records a statistics event and then opens the
 * video owner's profile; the lifecycle methods do nothing.
 */
package sova.x.live.views.spectators;

import android.graphics.drawable.Drawable;

import com.vk.common.utils.VerifyInfoHelper;
import com.vk.profile.base.BaseProfileFragment;

import sova.x.UserProfile;
import sova.api.Group;
import sova.api.VideoFile;
import sova.x.api.models.LiveSpectators;
import sova.x.live.base.LiveStat;

public final class SpectatorsPresenterImpl implements SpectatorsContract.SpectatorsPresenter {
    private final SpectatorsContract.SpectatorsView view;
    private final UserProfile user;
    private final Group group;
    private final VideoFile video;

    public SpectatorsPresenterImpl(VideoFile video, UserProfile user, Group group, SpectatorsContract.SpectatorsView view) {
        this.user = user;
        this.group = group;
        this.view = view;
        this.video = video;
        // Stays null for unverified owners, and the widget then hides the badge.
        Drawable isVerify = null;
        // A group takes precedence over a user. When both are null, setProfile is never called and
        // the widget keeps its layout defaults.
        if (this.group != null) {
            if (this.group.verifyInfo.isVerified()) {
                isVerify = VerifyInfoHelper.Companion.createIcon(this.group.verifyInfo, this.view.getContext(), VerifyInfoHelper.ColorTheme.white);
            }
            this.view.setProfile(this.group.name, this.group.photo, isVerify);
        } else if (this.user != null) {
            if (this.user.verifyInfo.isVerified()) {
                isVerify = VerifyInfoHelper.Companion.createIcon(this.user.verifyInfo, this.view.getContext(), VerifyInfoHelper.ColorTheme.white);
            }
            this.view.setProfile(this.user.fullName, this.user.photo, isVerify);
        }
        // Initial counts come from the video. Later updates replace the numbers but keep the
        // video's showBalance flag.
        this.view.setBalance(video.showBalance, video.balance);
        this.view.setCurrentViewers(video.viewersCount);
    }

    @Override
    public final void start() {
    }

    @Override
    public final void pause() {
    }

    @Override
    public final void resume() {
    }

    @Override
    public final void update(LiveSpectators liveSpectators) {
        // only these event types carry viewer and balance counts
        if (liveSpectators.type == 6 || liveSpectators.type == 2 || liveSpectators.type == 5) {
            this.view.setBalance(this.video.showBalance, liveSpectators.balance);
            this.view.setCurrentViewers(liveSpectators.viewers);
        }
    }

    @Override
    public final void release() {
    }

    @Override
    public final void openProfile() {
        // The statistics event is sent before navigating away. The profile opened is the one for
        // the video's ownerId.
        LiveStat.viewStreamerProfile(LiveStat.LiveScreenType.view).send();
        new BaseProfileFragment.ProfileArgs(this.video.ownerId).open(this.view.getContext());
    }
}
