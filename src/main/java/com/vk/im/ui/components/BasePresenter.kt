package com.vk.im.ui.components

import android.support.annotation.UiThread

/**
 * A presenter that drives one ViewController at a time: the host attaches the view after creating
 * it, forwards start and stop, and detaches it before destroying it.
 */
@UiThread
abstract class BasePresenter {
    private var view: ViewController? = null

    open fun attachView(viewController: ViewController) {
        view = viewController
    }

    open fun detachView(viewController: ViewController) {
        if (view === viewController) {
            view = null
        }
    }

    /** The attached view, or null between detachView and the next attachView. */
    open fun getView(): ViewController? = view

    open fun onStart() {}

    open fun onStop() {}

    open fun onDestroy() {
        view = null
    }
}
