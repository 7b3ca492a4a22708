/*
 * Maps an adapter position to a users index past title row 0, so position 1 gives 0.
 */
package com.vk.im.ui.components.new_chat

fun userIndex(position: Int): Int {
    return position - 1
}
