package sova.x.live.api.models;

import sova.api.VideoFile;
import sova.x.UserProfile;

/**
 * Asks the live page of a video to open the donation (DonationAlerts) box for a user.
 */
public final class LiveDaBoxRequest {

    private UserProfile user;
    private VideoFile video;

    public static LiveDaBoxRequest create() {
        return new LiveDaBoxRequest();
    }

    public LiveDaBoxRequest setUser(UserProfile user) {
        this.user = user;
        return this;
    }

    public LiveDaBoxRequest setVideo(VideoFile video) {
        this.video = video;
        return this;
    }

    public UserProfile getUser() {
        return user;
    }

    public VideoFile getVideo() {
        return video;
    }
}
