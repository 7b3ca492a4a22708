/*
 * An int id counts as valid when it is zero or greater.
 */
package com.vk.im.ui.components.msg_list

class IdValidator {
    companion object {
        fun isValid(id: Int): Boolean {
            return id >= 0
        }
    }

}
