package sova.x.live.api.models;

/**
 * Posted on the live bus when the counters (viewers, likes, gifts) should be shown again.
 */
public final class LiveCountersEvent {

    public static LiveCountersEvent create() {
        return new LiveCountersEvent();
    }
}
