/*
 * Base for sticker list entries, adding an integer id to Measurable.
 */
package com.vk.stickers.items

import com.vk.common.base.Measurable

abstract class RecyclerItem : Measurable() {
    abstract fun getItemId(): Int
}
