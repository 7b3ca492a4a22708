package com.vk.stories.view;

import android.content.Context;
import android.util.AttributeSet;

import me.brasavel.appkit.views.UsableRecyclerView;

/**
 * The list of the story sharing screen (the "my story" header and the friends to send to).
 */
public class ShareStoryRecyclerView extends UsableRecyclerView {
    public ShareStoryRecyclerView(Context context) {
        super(context);
    }

    public ShareStoryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
