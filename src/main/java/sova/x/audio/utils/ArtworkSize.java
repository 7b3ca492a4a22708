package sova.x.audio.utils;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.Nullable;

/** System services the players use. */
public final class ArtworkSize {
    private ArtworkSize() {
    }

    @Nullable
    public static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
