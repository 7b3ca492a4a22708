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
     * Reads back in the exact order a(s) writes: four flags, title, description, owner, playlists,
     * offset. Change both sides together.
     */
    constructor(s: Serializer) : this(
            s.a(),
            s.a(),
            s.a(),
            s.a(),
            s.h(),
            s.h(),
            s.b(PlaylistOwner::class.java.classLoader),
            s.c(Playlist::class.java.classLoader),
            s.d()
    )

    override fun a(s: Serializer) {
        s.a(refreshing)
        s.a(endless)
        s.a(searchable)
        s.a(shuffled)
        s.a(title)
        s.a(description)
        s.a(owner)
        s.d(playlists)
        // Offset is written last, so it must also be read last.
        s.a(offset)
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.c<MusicPlaylistsModelDataContainer> {

            override fun a(s: Serializer): MusicPlaylistsModelDataContainer {
                return MusicPlaylistsModelDataContainer(s)
            }

            override fun newArray(size: Int): Array<MusicPlaylistsModelDataContainer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
