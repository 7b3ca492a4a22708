package sova.x.audio.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.Nullable;

import java.io.Closeable;

/** System services and intent actions the players use. */
public final class ArtworkSize {
    private ArtworkSize() {
    }

    /** The width in pixels of the artwork the player shows outside the app (media session, notification). */
    public static int getDefault() {
        return 600;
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

    public static void closeQuietly(@Nullable Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Scrambles (or unscrambles: it is its own inverse) len bytes of a cached audio file in place; buffer[offset] is
     * the file's byte at position. Each byte is mixed with its position, so any part of a file reads back alone.
     */
    public static void transformBytes(byte[] buffer, int offset, int len, long position) {
        for (int i = 0; i < len; i++) {
            buffer[offset + i] ^= (byte) (0x5A ^ (position + i));
        }
    }
}
