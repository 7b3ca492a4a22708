/*
 * Lists the three visibility states of a story metric; StoryStat maps unknown JSON values to
 * HIDDEN.
 */
package com.vk.dto.stories.entities

enum class StoryStatState {
    ON, OFF, HIDDEN;

    companion object
}
