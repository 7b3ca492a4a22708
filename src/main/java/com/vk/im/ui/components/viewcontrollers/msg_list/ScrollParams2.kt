package com.vk.im.ui.components.viewcontrollers.msg_list

data class ScrollParams2(val id: Long, val offsetY: Int, val stopScroll: Boolean) {
    /**
     * The printed name is ScrollParams, without the 2.
     */
    override fun toString(): String {
        return "ScrollParams(id=$id, offsetY=$offsetY, stopScroll=$stopScroll)"
    }

}

/**
 * The message list component names the scroll anchor ScrollParams.
 */
typealias ScrollParams = ScrollParams2
