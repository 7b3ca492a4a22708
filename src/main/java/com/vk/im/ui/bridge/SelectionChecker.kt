/*
 * Host-answered checks for whether selection is enabled and whether money can be sent to a given
 * id.
 */
package com.vk.im.ui.bridge

/**
 * Selection checker
 */
interface SelectionChecker {
    fun isSelectionEnabled(): Boolean
    fun canSendMoney(id: Int): Boolean
}
