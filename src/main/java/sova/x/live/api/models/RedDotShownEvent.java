package sova.x.live.api.models;

/**
 * The carousel button got an unread mark.
 */
public final class RedDotShownEvent {

    public static RedDotShownEvent create() {
        return new RedDotShownEvent();
    }
}
