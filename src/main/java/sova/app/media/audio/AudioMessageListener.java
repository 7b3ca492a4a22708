/*
 * Callback for track start and stop events; the started track may be null.
 */
package sova.app.media.audio;

import android.support.annotation.Nullable;

import com.vk.im.ui.media.audiomsg.AudioMsgTrack;

public interface AudioMessageListener {

    void onTrackStarted(@Nullable final AudioMsgTrack track);

    void onTrackStopped(final AudioMsgTrack track);
}
