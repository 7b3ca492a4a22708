package sova.x.live.base;

import android.content.Context;

/**
 * View side of a live screen, bound to its presenter type T. The lifecycle hooks pass the host's
 * pause, resume and release on; each view overrides the ones it needs.
 */
public interface BaseView<T> {

    void setPresenter(T presenter);

    default void showLoading() {
    }

    default void hideLoading() {
    }

    default void showEmpty() {
    }

    default void start() {
    }

    default void stop() {
    }

    default void destroy() {
    }

    default void pause() {
    }

    default void resume() {
    }

    default void release() {
    }

    Context getContext();
}
