package sova.x.live.api.models;

/**
 * Posted on the live bus when the broadcast of the shown video has finished.
 */
public final class LiveFinishedEvent {

    public static LiveFinishedEvent create() {
        return new LiveFinishedEvent();
    }
}
