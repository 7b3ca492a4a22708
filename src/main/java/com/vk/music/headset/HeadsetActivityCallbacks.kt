/*
 * Dismisses the current popup content whenever any activity pauses.
 */
package com.vk.music.headset

import android.app.Activity
import com.vk.core.util.ActivityLifecycleAdapter

internal class HeadsetActivityCallbacks : ActivityLifecycleAdapter() {

    override fun onActivityPaused(activity: Activity) = HeadsetManager.hideSuggestion()
}
