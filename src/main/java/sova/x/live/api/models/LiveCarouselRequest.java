package sova.x.live.api.models;

/**
 * Posted on the live bus to open the carousel of other broadcasts.
 */
public final class LiveCarouselRequest {

    public static LiveCarouselRequest create() {
        return new LiveCarouselRequest();
    }
}
