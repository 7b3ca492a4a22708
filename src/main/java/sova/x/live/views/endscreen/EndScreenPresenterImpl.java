/*
 * Drives the end screen for a finished live video. start fills in the owner name, photo and video
 * title from either the group or the user profile. It then either wires one add-button presenter
 * to both add-button views or hides them, and finally builds and starts the recommended-videos
 * presenter. A PresenterHost set through setRecommendedCallback receives that presenter on start
 * and loses it on stop. openProfile sends a statistic and opens the video owner's profile.
 */
package sova.x.live.views.endscreen;

import com.vk.profile.base.BaseProfileFragment.ProfileArgs;

import sova.x.UserProfile;
import sova.api.Group;
import sova.api.VideoFile;
import sova.x.live.api.LiveUserRepository;
import sova.x.live.base.LiveStat;
import sova.x.live.views.addbutton.AddButtonContract;
import sova.x.live.views.addbutton.AddButtonPresenter;
import sova.x.live.views.recommended.PresenterHost;
import sova.x.live.views.recommended.RecommendedContract;
import sova.x.live.views.recommended.RecommendedPresenterImpl;

public final class EndScreenPresenterImpl implements EndScreenContract.EndScreenPresenter {
    private final VideoFile video;
    private final UserProfile profile;
    private final Group group;
    private final EndScreenContract.EndScreenView view;
    private final LiveUserRepository liveAccess = LiveUserRepository.getInstance();
    private AddButtonContract.AddButtonPresenter addButtonPresenter;
    private RecommendedContract.RecommendedPresenter recommendedPresenter;
    private PresenterHost recommendedCallback;

    /**
     * start reads group when video.ownerId is negative and profile otherwise, so that one must not
     * be null.
     */
    public EndScreenPresenterImpl(VideoFile video, UserProfile profile, Group group, EndScreenContract.EndScreenView view) {
        this.profile = profile;
        this.group = group;
        this.video = video;
        this.view = view;
    }

    @Override
    public final void start() {
        boolean showAddButton;
        // Negative owner ids belong to groups
        if (video.ownerId < 0) {
            showAddButton = LiveUserRepository.isGroupAvailable(this.group);
            view.setOwnerInfo(this.group.name, this.group.photo, video.title);
        } else {
            showAddButton = LiveUserRepository.isProfileAllowed(this.profile);
            view.setOwnerInfo(profile.fullName, profile.photo, video.title);
        }
        // A single presenter is attached to both the text and the image add-button views, so both
        // share its state; refresh is called only after both are attached and given the presenter.
        if (showAddButton) {
            addButtonPresenter = new AddButtonPresenter(video, profile, group);
            addButtonPresenter.attachView(view.getAddButton());
            addButtonPresenter.attachView(view.getImgAddButton());
            addButtonPresenter.setScreenType(LiveStat.LiveScreenType.endscreen);
            view.getAddButton().setPresenter(addButtonPresenter);
            view.getImgAddButton().setPresenter(addButtonPresenter);
            addButtonPresenter.refresh();
        } else {
            view.getAddButton().setVisible(false);
            view.getImgAddButton().setVisible(false);
        }

        // A new recommended presenter is built on every start, so after a stop and start the field
        // holds the newer one.
        recommendedPresenter = new RecommendedPresenterImpl(video, true, true, view.getRecommendedView());
        view.getRecommendedView().setPresenter(recommendedPresenter);
        recommendedPresenter.start();
        // The host is attached only if setRecommendedCallback ran before this point.
        if (recommendedCallback != null)
            recommendedCallback.attachPresenter(recommendedPresenter);
    }

    @Override
    public final void stop() {
        // Detaches the presenter from the latest start; if start never ran, the field is still
        // null and null is passed.
        if (recommendedCallback != null)
            recommendedCallback.detachPresenter(recommendedPresenter);
    }

    @Override
    public final void resume() {

    }

    @Override
    public final void destroy() {

    }

    @Override
    public final void openProfile() {
        if (video != null) {
            LiveStat.viewStreamerProfile(LiveStat.LiveScreenType.endscreen).send();
            // ownerId is passed as is, so for a group-owned video the id is negative.
            new ProfileArgs(video.ownerId).open(view.getContext());
        }
    }

    @Override
    public final void setRecommendedCallback(PresenterHost presenterHost) {
        this.recommendedCallback = presenterHost;
    }
}
