package sova.x.live.base;

import android.content.Context;

/**
 * View side of a live screen, bound to its presenter type T.
 */
public interface BaseView<T> {

    void setPresenter(T presenter);

    void showLoading();

    void hideLoading();

    void showEmpty();

    Context getContext();
}
