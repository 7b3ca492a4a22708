/*
 * Base for list items that carry a position, an expanded flag and left and right paddings, and
 * that supply their own view type and view holder for a given parent view; the nested abstract
 * variant adds Parcelable on top.
 */
package com.vk.profile.adapter

import android.os.Parcelable
import android.view.ViewGroup
import sova.ui.holder.BaseHolder

abstract class BaseInfoItem {
    open var itemPosition: Int = 0
    var isExpanded: Boolean = false
    private var leftPadding: Int = 0
    private var rightPadding: Int = 0

    /**
     * The base reports 0; subclasses override it to report their own span.
     */
    open val spanSize: Int
        get() = 0

    /**
     * The base returns null for every position, so items have no section title unless a subclass
     * overrides this.
     */
    open fun getSectionTitle(position: Int): String? {
        return null
    }

    fun setLeftPadding(leftPadding: Int) {
        this.leftPadding = leftPadding
    }

    fun getLeftPadding(): Int {
        return this.leftPadding
    }

    fun setRightPadding(rightPadding: Int) {
        this.rightPadding = rightPadding
    }

    fun getRightPadding(): Int {
        return this.rightPadding
    }

    abstract fun getViewType(): Int

    abstract fun createViewHolder(parent: ViewGroup): BaseHolder<out BaseInfoItem>

    abstract class ParcelableItem : BaseInfoItem(), Parcelable
}
