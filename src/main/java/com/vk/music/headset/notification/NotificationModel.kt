/*
 * Connects the popup to the rest of the app. It reports whether headphones are connected and
 * whether audio is already active. It starts playback of the user's first 200 saved audios, in
 * order or shuffled, and opens the music or settings screen unless that screen is already visible.
 * It also keeps a timestamp in private preferences that marks a suggestion deferred while the app
 * was in the foreground.
 */
package com.vk.music.headset.notification

import android.content.Context
import android.text.format.DateUtils
import com.vk.core.util.DeviceStatus
import com.vk.music.fragment.MusicFragment
import com.vk.music.headset.HeadsetManager
import com.vk.music.model.PlayerModelImpl
import com.vk.navigation.FragmentLauncher
import sova.x.api.audio.AudioListRequest
import sova.x.audio.AudioFacade
import sova.x.audio.player.AudioPlayerState
import sova.x.auth.AuthSession
import sova.x.fragments.SettingsGeneralFragment

class NotificationModel(private val context: Context) {

    private val player = AudioPlayerState.INSTANCE
    private val playlistModel = PlayerModelImpl()
    private val userId = AuthSession.getInstance().userId
    private val headsetMonitor = DeviceStatus(context)

    /**
     * True when the app's player is playing or headsetMonitor.isMusicActive2 holds; the receiver
     * and tick listener skip the suggestion in that case.
     */
    val isAudioActive: Boolean get() = AudioFacade.getPlayerState().isPlaying() || headsetMonitor.isMusicActive2

    val isHeadsetConnected: Boolean get() = headsetMonitor.isHeadsetConnected

    fun playAll() {
        PopupAnalytics.logAction("play_all_clicked")
        AudioListRequest(userId)
                .offset(0)
                .count(200)
                .build()
                .toUiObservable()
                .subscribe { result ->
                    if (!result.isEmpty()) {
                        playlistModel.play(null, result, player)
                    } else {
                        openMyMusic()
                    }
                }
    }

    fun shuffleAll() {
        PopupAnalytics.logAction("shuffle_clicked")
        AudioListRequest(userId)
                .offset(0)
                .count(200)
                .build()
                .shuffle()
                .toUiObservable()
                .subscribe { result ->
                    if (!result.isEmpty()) {
                        playlistModel.play(null, result, player)
                    } else {
                        openMyMusic()
                    }
                }
    }

    fun openMyMusic(): Boolean {
        if (!HeadsetManager.isMusicVisible) {
            MusicFragment.Builder().go(context)
            PopupAnalytics.logAction("my_music_open")
            return true
        }
        return false
    }

    fun openSettings(): Boolean {
        if (HeadsetManager.isSettingsVisible) {
            return false
        }
        PopupAnalytics.logAction("settings_open")
        FragmentLauncher.start(SettingsGeneralFragment::class.java, context)
        return true
    }

    fun markShown() = prefs.edit().putLong(INSERTED_TIME_KEY, System.currentTimeMillis()).apply()

    fun clearShown() = prefs.edit().putLong(INSERTED_TIME_KEY, 0).apply()

    /**
     * Example: a mark stored 4 s ago gives 4000 < 10000, so true; after clearShown stores 0 the
     * difference is the whole current time, so false.
     */
    fun wasShownRecently() = System.currentTimeMillis() - prefs.getLong(INSERTED_TIME_KEY, 0) < 10 * DateUtils.SECOND_IN_MILLIS

    private val prefs get() = context.getSharedPreferences("AudioNotifications", Context.MODE_PRIVATE)

    companion object {

        private const val INSERTED_TIME_KEY = "__KEY_LAST_INSERTED_TIME__"
    }
}
