package sova.x.live.api.models;

import sova.api.VideoFile;

/**
 * Shows the live panels (gifts) of one video.
 */
public final class LiveShowEvent {

    private VideoFile video;

    public static LiveShowEvent create() {
        return new LiveShowEvent();
    }

    public VideoFile getVideo() {
        return video;
    }

    public LiveShowEvent withVideo(VideoFile video) {
        this.video = video;
        return this;
    }
}
