/*
 * Holds the state for opening a playlist: the playlist, a page of its tracks with paging counters,
 * the start position, a title, an autoplay flag and referral and source tags, so the state can be
 * written to a Serializer and rebuilt from one. The Serializer constructor reads the fields in
 * exactly the order that serializeTo writes them. CREATOR rebuilds instances through that
 * constructor.
 */
package com.vk.music.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.core.serialize.Serializer;
import com.vk.music.dto.Playlist;

import java.util.ArrayList;

import sova.x.audio.MusicTrack;
import sova.x.audio.player.PlayerRefer;

public class MusicPlaylistModelDataContainer extends Serializer.StreamParcelableAdapter {
    @Nullable
    Playlist playlist;
    @Nullable
    ArrayList<MusicTrack> tracks;
    int pageOffset;
    int totalCount;
    int position;
    @Nullable String title;
    /**
     * The default of true applies only to instances built with the no-argument constructor,
     * because the Serializer constructor replaces it with the stored value.
     */
    boolean autoPlay = true;
    PlayerRefer playerRef;
    String sourceRef;
    int sourceType;
    String ref;

    public static final Serializer.Creator<MusicPlaylistModelDataContainer> CREATOR = new Serializer.Creator<MusicPlaylistModelDataContainer>() {
        @Override
        public final MusicPlaylistModelDataContainer createFromSerializer(@NonNull Serializer serializer) {
            return new MusicPlaylistModelDataContainer(serializer);
        }

        @Override
        public final MusicPlaylistModelDataContainer[] newArray(int i) {
            return new MusicPlaylistModelDataContainer[i];
        }
    };

    /**
     * Leaves the nullable fields null, the ints zero and autoPlay true, so the caller must set the
     * package-private fields directly.
     */
    public MusicPlaylistModelDataContainer() {
    }

    /**
     * Fields must be read in the same order serializeTo writes them. A field added, removed or
     * moved in only one of the two methods shifts every later read and misreads all of them.
     */
    public MusicPlaylistModelDataContainer(Serializer serializer) {
        position = serializer.readInt();
        autoPlay = serializer.readBoolean();
        title = serializer.readString();
        playlist = (Playlist) serializer.readStreamParcelable(Playlist.class.getClassLoader());
        tracks = serializer.readArrayList(Playlist.class.getClassLoader());
        playerRef = (PlayerRefer) serializer.readStreamParcelable(PlayerRefer.class.getClassLoader());
        totalCount = serializer.readInt();
        pageOffset = serializer.readInt();
        sourceType = serializer.readInt();
        ref = serializer.readString();
        sourceRef = serializer.readString();
    }

    /**
     * Keep this order in step with the Serializer constructor.
     */
    @Override
    public final void serializeTo(Serializer serializer) {
        serializer.writeInt(position);
        serializer.writeBoolean(autoPlay);
        serializer.writeString(title);
        serializer.writeStreamParcelable(playlist);
        serializer.writeList(tracks);
        serializer.writeStreamParcelable(playerRef);
        serializer.writeInt(totalCount);
        serializer.writeInt(pageOffset);
        serializer.writeInt(sourceType);
        serializer.writeString(ref);
        serializer.writeString(sourceRef);
    }
}
