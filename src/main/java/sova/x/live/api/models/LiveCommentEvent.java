package sova.x.live.api.models;

import sova.api.VideoFile;

/**
 * A comment arrived on one video; a super message gets its own button.
 */
public final class LiveCommentEvent {

    private VideoFile video;

    public static LiveCommentEvent create() {
        return new LiveCommentEvent();
    }

    public VideoFile getVideo() {
        return video;
    }

    private boolean superMessage;

    public boolean hasSuperMessage() {
        return superMessage;
    }
}
