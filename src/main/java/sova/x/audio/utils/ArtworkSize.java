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

    /** An object's text for logs: its class name and the given names and values, e.g. "RequestRange{from=0, to=null}". */
    public static String describe(Object object, Object... namesAndValues) {
        StringBuilder sb = new StringBuilder(object.getClass().getSimpleName()).append('{');
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (i > 0) sb.append(", ");
            sb.append(namesAndValues[i]).append('=').append(namesAndValues[i + 1]);
        }
        return sb.append('}').toString();
    }
}
