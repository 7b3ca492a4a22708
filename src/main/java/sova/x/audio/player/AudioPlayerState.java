package sova.x.audio.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
    /** The user's own music, another owner's music page (preview: a community or a user seen from outside). */
    public static final AudioPlayerState MY_STATE = new AudioPlayerState("my");
    public static final AudioPlayerState PREVIEW_STATE = new AudioPlayerState("preview");
    public static final AudioPlayerState USER_STATE = new AudioPlayerState("user");
    /** A playlist of the current user, of a community, of another user (create(...) names which). */
    public static final AudioPlayerState Own = new AudioPlayerState("my_playlist");
    public static final AudioPlayerState Group = new AudioPlayerState("group_playlist");
    public static final AudioPlayerState Other = new AudioPlayerState("user_playlist");

    @NonNull private final String name;
    /** The playlist played from (its owner and id), 0 for other sources. */
    private final int ownerId;
    private final int playlistId;
    @Nullable private final String ownerName;
    @Nullable private final String accessKey;

    protected AudioPlayerState(@NonNull String name) {
        this(name, 0, 0);
    }

    protected AudioPlayerState(@NonNull String name, int ownerId, int playlistId) {
        this(name, ownerId, playlistId, null, null);
    }

    private AudioPlayerState(@NonNull String name, int ownerId, int playlistId, @Nullable String ownerName, @Nullable String accessKey) {
        this.name = name;
        this.ownerId = ownerId;
        this.playlistId = playlistId;
        this.ownerName = ownerName;
        this.accessKey = accessKey;
    }

    /** A source by its name (a catalog section's "source"); EMPTY for none. */
    @NonNull
    public static AudioPlayerState parse(@Nullable String name) {
        return TextUtils.isEmpty(name) ? EMPTY : new AudioPlayerState(name);
    }

    @NonNull
    public static AudioPlayerState of(@Nullable String name) {
        return parse(name);
    }

    /** This kind of source for the music of one owner (ownerName: how the screen titles it). */
    public AudioPlayerState forOwner(int ownerId, @Nullable String ownerName) {
        return new AudioPlayerState(name, ownerId, 0, ownerName, null);
    }

    /** This kind of source for one playlist. */
    public AudioPlayerState create(int playlistId, @Nullable String accessKey, int ownerId) {
        return new AudioPlayerState(name, ownerId, playlistId, null, accessKey);
    }

    /** The title of the owner's music page the playback started from (forOwner). */
    @Nullable
    public final String getOwnerName() {
        return ownerName;
    }

    /** The title this source was given (the playlist's, when one was). */
    @Nullable
    public final String getPlaylistTitle() {
        return ownerName;
    }

    @Nullable
    public final String getAccessKey() {
        return accessKey;
    }

    /** The music promo screen's playback. */
    public final boolean isPromo() {
        return "promo".equals(name);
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
        return new AudioPlayerState(name, ownerId, playlistId, ownerName, accessKey);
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
