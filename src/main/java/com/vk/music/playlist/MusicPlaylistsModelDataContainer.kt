/*
 * Keeps a playlist list model's state, so it can be written to and rebuilt from a Serializer
 * stream. That state is four flags, title, description, owner, the loaded playlists and a paging
 * offset. CREATOR rebuilds the object through the Serializer constructor.
 */
package com.vk.music.playlist

import com.vk.core.serialize.Serializer
import com.vk.music.dto.Playlist
import com.vk.music.dto.PlaylistOwner

class MusicPlaylistsModelDataContainer(
        var refreshing: Boolean = false,
        var endless: Boolean = false,
        var searchable: Boolean = false,
        var shuffled: Boolean = false,
        var title: String? = null,
        var description: String? = null,
        var owner: PlaylistOwner? = null,
        var playlists: ArrayList<Playlist>? = null,
        var offset: Int = 0) : Serializer.StreamParcelableAdapter() {

    /**
     * Reads back in the exact order serializeTo(s) writes: four flags, title, description, owner, playlists,
     * offset. Change both sides together.
     */
    constructor(s: Serializer) : this(
            s.readBoolean(),
            s.readBoolean(),
            s.readBoolean(),
            s.readBoolean(),
            s.readString(),
            s.readString(),
            s.readStreamParcelable(PlaylistOwner::class.java.classLoader),
            s.readStreamParcelableArrayList(Playlist::class.java.classLoader),
            s.readInt()
    )

    override fun serializeTo(s: Serializer) {
        s.writeBoolean(refreshing)
        s.writeBoolean(endless)
        s.writeBoolean(searchable)
        s.writeBoolean(shuffled)
        s.writeString(title)
        s.writeString(description)
        s.writeStreamParcelable(owner)
        // playlists is nullable and has no empty-list fallback on read, so a restored model may
        // hold null here.
        s.writeStreamParcelableList(playlists)
        // offset is the last value in the stream; moving this write without moving the matching
        // readInt shifts every read after it.
        s.writeInt(offset)
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<MusicPlaylistsModelDataContainer> {

            // Delegates to the Serializer constructor that mirrors serializeTo.
            override fun createFromSerializer(s: Serializer): MusicPlaylistsModelDataContainer {
                return MusicPlaylistsModelDataContainer(s)
            }

            // Returns an array of nulls for the caller to fill.
            override fun newArray(size: Int): Array<MusicPlaylistsModelDataContainer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
