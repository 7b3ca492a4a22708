package com.vk.profile.adapter.items

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import sova.ui.holder.BaseHolder

open class ViewItem constructor(val view: View) : ProfileItem() {

    init {
        // A view without layout params gets full width and wrap-content height. Params that are
        // already set are kept.
        if (view.layoutParams == null) view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A view without an id gets one, so that it does not share the view type (and so the holder) of another: above
        // the generated ids' range, where no other item's fixed view type (23, 24, 0xfeed + type ...) lies.
        if (view.id == View.NO_ID) view.id = 0x1000000 + View.generateViewId()
    }

    /**
     * Every holder wraps this same view instance, and a View can have only one parent.
     */
    override fun createViewHolder(parent: ViewGroup) = object : BaseHolder<ProfileItem>(view) {
        override fun bind(item: ProfileItem) {
        }
    }

    /**
     * The view type is the view id, so ViewItems with equal ids share the holder of the first one.
     */
    final override val viewType: Int
        get() = view.id

}
