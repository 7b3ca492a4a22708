package sova.x.audio.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.Nullable;

/** System services and intent actions the players use. */
public final class ArtworkSize {
    private ArtworkSize() {
    }

    @Nullable
    public static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Nullable
    public static DownloadManager getDownloadManager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The action of a service's command, e.g. "sova.x.AudioMessagePlayerService.PLAY". */
    public static String getAction(Class<?> service, String name) {
        return service.getName() + "." + name;
    }
}
