/*
 * Pairs each online status with a fixed integer index, which getIndex returns and fromIndex maps
 * back to the constant.
 */
package com.vk.im.engine.models.groups

enum class OnlineStatus constructor(private val index: Int) {
    NONE(0),
    ONLINE(1),
    ANSWER_MARK(2);

    fun getIndex(): Int {
        return index
    }

    companion object {

        /**
         * Accepts only 0, 1 or 2; any other index throws IllegalArgumentException.
         */
        fun fromIndex(index: Int): OnlineStatus {
            when (index) {
                0 -> return NONE
                1 -> return ONLINE
                2 -> return ANSWER_MARK
                else -> throw IllegalArgumentException("Unknown index: $index")
            }
        }
    }
}
