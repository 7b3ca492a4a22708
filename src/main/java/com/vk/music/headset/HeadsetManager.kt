/*
 * Entry point for the headset music suggestion. register wires a plug receiver, activity callbacks
 * and a tick listener around one shared NotificationModel, while show and hide go through
 * DialogManager. Screens call updateVisibility as they appear and disappear. It records whether
 * the settings or music screen is visible, which NotificationModel uses to avoid reopening them.
 * It also counts visible blocking screens such as video players, and the receiver suppresses the
 * suggestion while any are up. Each visible=true call must be matched by a visible=false call for
 * the same classes, or the counter drifts.
 */
package com.vk.music.headset

import android.app.Application
import android.app.Fragment
import android.content.Intent
import android.content.IntentFilter
import com.vk.lifecycle.ActivityTracker
import com.vk.music.DialogManager
import com.vk.music.fragment.AudioPlayerFragment
import com.vk.music.fragment.MusicFragment
import com.vk.music.headset.notification.HeadsetSuggestContent
import com.vk.music.headset.notification.NotificationModel
import com.vk.stories.CreateStoryActivity
import com.vk.video.VideoActivity
import sova.x.VKActivity
import sova.x.activities.VideoEmbedPlayerActivity
import sova.x.activities.YouTubeVideoPlayerActivity
import sova.x.fragments.HtmlGameFragment
import sova.x.fragments.SettingsGeneralFragment
import sova.x.fragments.lives.LivesPostListFragment
import sova.x.fragments.videos.AbsVideoListFragment
import sova.x.fragments.videos.VideosFragment
import sova.x.live.LivePlayerActivity

object HeadsetManager {

    var isSettingsVisible = false
        private set
    var isMusicVisible = false
        private set

    /**
     * Number of blocking screens currently visible; any nonzero value suppresses the suggestion.
     */
    private var visibleCount = 0

    @JvmStatic
    fun incrementVisible() {
        visibleCount++
    }

    @JvmStatic
    fun decrementVisible() {
        visibleCount--
    }

    @JvmStatic
    fun register(application: Application) {
        val model = NotificationModel(application)
        application.registerReceiver(HeadsetPlugReceiver(model), IntentFilter(Intent.ACTION_HEADSET_PLUG))
        application.registerActivityLifecycleCallbacks(HeadsetActivityCallbacks())
        ActivityTracker.addListener(PlaybackTickListener(model))
    }

    fun hasVisibleScreen() = visibleCount != 0

    fun showSuggestion() {
        DialogManager.show(HeadsetSuggestContent())
    }

    @JvmStatic
    fun updateVisibility(visible: Boolean, activityClass: Class<*>, fragmentClass: Class<out Fragment>?) {
        if (fragmentClass == SettingsGeneralFragment::class.java) {
            isSettingsVisible = visible
        }

        if (fragmentClass == MusicFragment::class.java) {
            isMusicVisible = visible
        }

        // Video, live, story, game and player screens block the suggestion while visible
        val activities = activityClass != LivePlayerActivity::class.java &&
                activityClass != CreateStoryActivity::class.java &&
                activityClass != YouTubeVideoPlayerActivity::class.java &&
                activityClass != VideoEmbedPlayerActivity::class.java &&
                activityClass != VideoActivity::class.java
        // True when there is no fragment or it is not a blocking type; for example, VideosFragment
        // or any AbsVideoListFragment subclass makes this false.
        val fragments = fragmentClass == null || !(AbsVideoListFragment::class.java.isAssignableFrom(fragmentClass) ||
                fragmentClass in arrayOf(HtmlGameFragment::class.java, LivesPostListFragment::class.java,
                    AudioPlayerFragment::class.java, VideosFragment::class.java))
        // Leaves the counter alone only when both the activity and the fragment are non-blocking;
        // either one being blocking is enough to count the screen, e.g. a VideosFragment inside a
        // regular activity.
        if (activities && fragments) return

        if (visible) {
            incrementVisible()
        } else {
            decrementVisible()
        }
    }

    fun hideSuggestion() = DialogManager.dismissContent()
}
