/*
 * Helpers for playback: copying a VideoFile's duration, stream URLs, live flag and ids into a
 * player VideoSource; mapping integer error codes to string resources; and an audio focus listener
 * that reports focus loss at once and focus gain after a delay.
 */
package sova.media;

import android.media.AudioManager;
import android.support.annotation.StringRes;
import android.text.format.DateUtils;

import com.vk.media.player.PlayerBase;

import sova.x.R;
import sova.x.ViewUtils;
import sova.api.VideoFile;

public final class MediaHelper {

    /**
     * A new VideoSource is built on each call, and videoUniqueIndex comes from the caller, not
     * from the VideoFile.
     */
    public static PlayerBase.VideoSource toVideoSource(final VideoFile videoFile, final int videoUniqueIndex) {
        final PlayerBase.VideoSource videoSource = new PlayerBase.VideoSource();
        videoSource.duration = videoFile.duration;
        videoSource.dashUrl = videoFile.dashUrl;
        videoSource.hlsUrl = videoFile.hls;
        videoSource.live = videoFile.isLive();
        videoSource.ownerId = videoFile.ownerId;
        videoSource.videoId = videoFile.videoId;
        videoSource.videoUniqueIndex = videoUniqueIndex;
        return videoSource;
    }

    @StringRes
    public static int errorMessageRes(final int errorType) {
        // Codes -1, 1, 2 and 4 to 8 each pick a message; any other code, such as 0 or 3, falls
        // through and returns 0, so callers must treat 0 as no message.
        int resId = 0;
        switch (errorType) {
            case -1:
                resId = R.string.video_err_network;
                break;
            case 2:
                resId = R.string.err_internal;
                break;
            case 1:
                resId = R.string.video_err_decode;
                break;
            case 5:
                resId = R.string.video_err_live_not_ready;
                break;
            case 4:
                resId = R.string.err_video_not_processed;
                break;
            case 7:
                resId = R.string.video_not_supported_flv;
                break;
            case 8:
                resId = R.string.video_not_supported_resolution;
                break;
            case 6:
                resId = R.string.video_restricted_withdrawn;
                break;
        }
        return resId;
    }

    public static final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private FocusCallback callback;

        /**
         * The callback is invoked without a null check, so it must be non-null.
         */
        public AudioFocusListener(final FocusCallback callback) {
            this.callback = callback;
        }

        public interface FocusCallback {

            void onFocusLost();

            void onFocusGained();

        }

        @Override
        public final void onAudioFocusChange(final int focusChange) {
            switch (focusChange) {
                // Permanent and transient loss are both reported at once; any other focus value,
                // such as ducking, is ignored.
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    callback.onFocusLost();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    // Gain is reported 1500 ms later (1000 + 1000 / 2) and the posted task is
                    // never cancelled, so a loss arriving inside that window is reported first and
                    // the gain callback still runs after it.
                    ViewUtils.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            callback.onFocusGained();
                        }
                    }, DateUtils.SECOND_IN_MILLIS + DateUtils.SECOND_IN_MILLIS / 2L);
                    break;
            }
        }
    }
}
