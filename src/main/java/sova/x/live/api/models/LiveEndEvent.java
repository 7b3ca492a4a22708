/*
 * Carries the video whose broadcast ended; create then setVideo fills it, and getVideo returns
 * null until set.
 */
package sova.x.live.api.models;

import sova.api.VideoFile;

/**
 * The broadcast of one video has ended.
 */
public final class LiveEndEvent {

    private VideoFile video;

    public static LiveEndEvent create() {
        return new LiveEndEvent();
    }

    public VideoFile getVideo() {
        return video;
    }

    public LiveEndEvent setVideo(VideoFile video) {
        this.video = video;
        return this;
    }
}
