/*
 * Gives the two scan directions, each with a comparison operator string.
 */
package com.vk.im.engine.models

enum class Direction(internal val comparisonSign: String) {
    AFTER(">="),
    BEFORE("<=")
}
