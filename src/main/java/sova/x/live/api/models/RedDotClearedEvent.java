package sova.x.live.api.models;

/**
 * The unread mark of the carousel button was cleared.
 */
public final class RedDotClearedEvent {

    public static RedDotClearedEvent create() {
        return new RedDotClearedEvent();
    }
}
