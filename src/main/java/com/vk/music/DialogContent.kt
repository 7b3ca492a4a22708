/*
 * Base for dialog bodies shown by ContentDialog: subclasses describe layout, theme and gravity,
 * get the inflated view once through attachView, and receive start and stop callbacks.
 */
package com.vk.music

import android.support.annotation.LayoutRes
import android.support.annotation.StyleRes
import android.view.View

abstract class DialogContent {

    private var contentView: View? = null

    @StyleRes
    abstract fun getThemeRes(): Int

    @LayoutRes
    abstract fun getLayoutRes(): Int

    abstract fun getGravity(): Int

    fun attachView(view: View) {
        contentView = view
        onViewCreated(view)
    }

    abstract fun onViewCreated(view: View)

    /**
     * Null until attachView has run.
     */
    protected fun getContentView() = contentView

    open fun dismiss() {
        DialogManager.dismiss()
    }

    open fun onStart() {}
    open fun onStop() {}
}
