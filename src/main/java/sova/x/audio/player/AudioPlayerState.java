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
    /** The playlist played from (its owner and id), 0 for other sources. */
    private final int ownerId;
    private final int playlistId;

    protected AudioPlayerState(@NonNull String name) {
        this(name, 0, 0);
    }

    protected AudioPlayerState(@NonNull String name, int ownerId, int playlistId) {
        this.name = name;
        this.ownerId = ownerId;
        this.playlistId = playlistId;
    }

    public final boolean isFromPlaylist() {
        return playlistId != 0;
    }

    public final int getOwnerId() {
        return ownerId;
    }

    public final int getPlaylistId() {
        return playlistId;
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
        return new AudioPlayerState(name, ownerId, playlistId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioPlayerState && TextUtils.equals(name, ((AudioPlayerState) o).name)
                && ownerId == ((AudioPlayerState) o).ownerId && playlistId == ((AudioPlayerState) o).playlistId;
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
