package sova.x.live.api.models;

/**
 * Hides the recommended broadcasts panel.
 */
public final class HideRecommendedEvent {

    public static HideRecommendedEvent create() {
        return new HideRecommendedEvent();
    }
}
