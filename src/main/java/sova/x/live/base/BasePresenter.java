package sova.x.live.base;

/**
 * Lifecycle hooks that a live screen presenter receives from its view. Each presenter overrides
 * the hooks it needs.
 */
public interface BasePresenter {

    default void start() {
    }

    default void stop() {
    }

    default void pause() {
    }

    default void resume() {
    }

    default void release() {
    }

    default void destroy() {
    }

}
