/*
 * Abstract serializable snapshot of a paged list: loaded items plus loading, has-next-page and
 * refreshing flags.
 */
package com.vk.im.ui.components.attaches_history.attaches.pagination

import com.vk.core.serialize.Serializer

abstract class PageLoadingState<T>(
        items: List<T>,
        val loading: Boolean,
        val hasNext: Boolean,
        val refreshing: Boolean)
    : Serializer.StreamParcelableAdapter() {

    val items = items

    /**
     * Subclasses build the modified snapshot; every argument is nullable and defaults to null.
     */
    abstract fun copy(
            items: List<*>? = null,
            loading: Boolean? = null,
            hasNext: Boolean? = null,
            refreshing: Boolean? = null
    ): PageLoadingState<T>

}
