/*
 * Preview views expose their bound container and image view.
 */
package com.vk.stories.feed

import android.view.View
import com.vk.dto.stories.model.StoriesContainer

interface StoryPreviewView {
    var story: StoriesContainer?
    fun getStoryImageView(): View?
}
