/*
 * Preview flags: compact selects the view type; canHide allows hiding.
 */
package com.vk.stories.feed

class StoryPreviewConfig(val compact: Boolean = true, val canHide: Boolean = true)
