package sova.x.live.api.models;

import sova.api.VideoFile;

/**
 * Hides the live panels (gifts) of one video.
 */
public final class LiveHideEvent {

    private VideoFile video;

    public static LiveHideEvent create() {
        return new LiveHideEvent();
    }

    public VideoFile getVideo() {
        return video;
    }
}
