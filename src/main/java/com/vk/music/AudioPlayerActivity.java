package com.vk.music;

import android.view.View;

import sova.x.FragmentWrapperActivity;

/**
 * The full-screen player's own screen (AudioPlayerFragment.AudioPlayerNavigator starts it): a fragment
 * host of its own, so the player stands apart from the other wrapped screens in the task.
 */
public class AudioPlayerActivity extends FragmentWrapperActivity {

    /** The player's PlayerContainer tells where the artwork lies after each layout; the screen moves nothing with it. */
    public void onLayout(View imageBlock) {
    }
}
