/*
 * Lets a recommended presenter be attached to and detached from its host.
 */
package sova.x.live.views.recommended;

public interface PresenterHost {
    void attachPresenter(RecommendedContract.RecommendedPresenter presenter);
    void detachPresenter(RecommendedContract.RecommendedPresenter presenter);
}
