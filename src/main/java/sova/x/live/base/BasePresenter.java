package sova.x.live.base;

/**
 * Lifecycle hooks that a live screen presenter receives from its view.
 */
public interface BasePresenter {

    void start();

    void stop();

    void pause();

    void resume();

    void destroy();

}
