/*
 * Holds one page of a podcast list, an optional title and subtitle plus its tracks. It is stored
 * in the Serializer stream as title, subtitle, then the track list.
 */
package com.vk.music.dto

import com.vk.core.serialize.Serializer
import sova.x.audio.MusicTrack

class PodcastListPage: Serializer.StreamParcelableAdapter {
    val title: String?
    val subtitle: String?
    val tracks: ArrayList<MusicTrack>

    constructor(title: String?, subtitle: String?, tracks: ArrayList<MusicTrack>){
        this.title = title
        this.subtitle = subtitle
        this.tracks = tracks
    }

    constructor(s: Serializer) {
        this.title = s.readString()
        this.subtitle = s.readString()
        // Tracks are rebuilt one by one with MusicTrack.CREATOR, matching the list that writeList
        // wrote in serializeTo.
        this.tracks = s.readArrayList(MusicTrack.CREATOR)
    }

    override fun serializeTo(s: Serializer) {
        with(s){
            writeString(this@PodcastListPage.title)
            writeString(this@PodcastListPage.subtitle)
            writeList(this@PodcastListPage.tracks)
        }
    }

    companion object {
        @JvmField val CREATOR: Serializer.Creator<PodcastListPage> = object : Serializer.Creator<PodcastListPage> {
            override fun createFromSerializer(s: Serializer): PodcastListPage? {
                return PodcastListPage(s)
            }

            override fun newArray(i: Int): Array<PodcastListPage?> {
                return arrayOfNulls(i)
            }
        }
    }
}
