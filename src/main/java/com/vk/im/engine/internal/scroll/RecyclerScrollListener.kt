/*
 * Open scroll listener whose attach and detach hooks do nothing and whose title provider is only
 * held, so subclasses supply the behaviour.
 */
package com.vk.im.engine.internal.scroll

import android.support.v7.widget.RecyclerView

open class RecyclerScrollListener : RecyclerView.OnScrollListener() {

    interface TitleProvider {
        fun titleFor(position: Int): String?
    }

    open fun attachTo(recyclerView: RecyclerView) {
    }

    open fun detachFrom(recyclerView: RecyclerView) {
    }

    open var titleProvider: TitleProvider? = null
}
