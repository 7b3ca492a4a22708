/*
 * Wraps a Mask and an optional MaskSection as a Measurable list entry whose size comes from
 * MasksAdapter.noSelection(). Equality and hashing use both fields.
 */
package com.vk.dto.masks

import com.vk.common.base.Measurable

import com.vk.stories.masks.MasksAdapter

class MasksListItem(val mask: Mask, val section: MaskSection?) : Measurable() {

    override fun getSize(): Int = MasksAdapter.noSelection()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MasksListItem

        if (mask != other.mask) return false
        if (section != other.section) return false

        return true
    }

    override fun hashCode(): Int {
        var result = mask.hashCode()
        result = 31 * result + (section?.hashCode() ?: 0)
        return result
    }
}
