package sova.x.audio.player;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * Where a playback was started from (a screen or a list); the player keeps it with the queue and the
 * statistics report it.
 */
public class AudioPlayerState implements MediaPlayerHelperI.PlayCallback {
    public static final AudioPlayerState EMPTY = new AudioPlayerState("");
    public static final AudioPlayerState DEFAULT = new AudioPlayerState("default");
    public static final AudioPlayerState INSTANCE = new AudioPlayerState("headset_notification");
    public static final AudioPlayerState MAIN_TAB = new AudioPlayerState("main_tab");
    public static final AudioPlayerState SEARCH = new AudioPlayerState("search");

    @NonNull private final String name;

    protected AudioPlayerState(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public final String getName() {
        return name;
    }

    @Override
    public String getSource() {
        return name;
    }

    /** The same source under another screen name. */
    public AudioPlayerState named(@NonNull String name) {
        return new AudioPlayerState(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioPlayerState && TextUtils.equals(name, ((AudioPlayerState) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
