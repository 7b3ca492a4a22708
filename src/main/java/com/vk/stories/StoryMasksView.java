/*
 * Base layout that shows masks once: shouldShowMasks is true only on devices with mask support
 * until markMasksShown stores the story_masks flag, after which the preference check turns it off.
 */
package com.vk.stories;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import com.vk.masks.MaskManager;

public class StoryMasksView extends FrameLayout {
    public StoryMasksView(@NonNull Context context) {
        super(context);
    }

    protected static boolean isMasksSupported() {
        MaskManager.getInstance();
        return MaskManager.isSupported();
    }

    protected final boolean shouldShowMasks() {
        return isMasksSupported() && !StoriesController.hasPreference("story_masks");
    }

    protected static void markMasksShown() {
        StoriesController.savePreferenceFlag("story_masks", true);
    }
}
