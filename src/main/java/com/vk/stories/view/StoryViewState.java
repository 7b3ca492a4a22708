/*
 * Mutable holder for one boolean flag, which is false until set.
 */
package com.vk.stories.view;

public final class StoryViewState {
    public boolean flag = false;
}
