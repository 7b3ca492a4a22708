/*
 * Holds one menu row: its view type, id and bound object, with value equality over those three.
 */
package com.vk.menu

class MenuViewItem(
        val itemViewType: Int,
        val itemId: Int,
        val bindObject: Any?
) {

    /**
     * Left out of equals and hashCode, so an item that moves to another position still equals its
     * earlier self.
     */
    var position = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is MenuViewItem) return false

        if (itemViewType != other.itemViewType) return false
        if (itemId != other.itemId) return false
        if (bindObject != other.bindObject) return false

        return true
    }

    override fun hashCode(): Int {
        var result = itemViewType
        result = 31 * result + itemId
        result = 31 * result + (bindObject?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MenuViewItem(itemViewType=$itemViewType, itemId=$itemId, bindObject=$bindObject)"
    }

}
