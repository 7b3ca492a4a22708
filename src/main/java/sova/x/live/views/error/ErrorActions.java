package sova.x.live.views.error;

/**
 * What the error panel of a live screen does when its button is pressed.
 */
public interface ErrorActions {

    interface ErrorPresenter {
        void onRetry();
    }
}
