package sova.x.live.views.upcoming;

import sova.api.Group;
import sova.api.VideoFile;
import sova.x.UserProfile;

/**
 * Fills the page of an upcoming broadcast with its owner and title; LivePresenter reloads the video
 * until it goes on air.
 */
public final class UpcomingPresenterImpl implements UpcomingContract.Presenter {
    private final VideoFile video;
    private final UserProfile profile;
    private final Group group;
    private final UpcomingContract.View view;

    public UpcomingPresenterImpl(VideoFile video, UserProfile profile, Group group, UpcomingContract.View view) {
        this.video = video;
        this.profile = profile;
        this.group = group;
        this.view = view;
    }

    @Override
    public void start() {
        String ownerName = group != null ? group.name : profile != null ? profile.fullName : video.ownerName;
        view.setInfo(ownerName, video.title);
    }
}
