/*
 * Models a podcast page: the track being shown, further tracks listed with it, and a subscribe
 * flag. Instances come from JSON, from the Serializer stream or from direct construction.
 * serializeTo writes the current track, the other tracks, then the flag, and the Serializer
 * constructor reads them in that order. canSubscribe is the only field that changes after
 * construction.
 */
package com.vk.music.dto

import com.vk.core.serialize.Serializer
import org.json.JSONObject
import sova.x.audio.MusicTrack
import sova.x.data.VKList
import sova.x.data.JsonParser

class PodcastPage: Serializer.StreamParcelableAdapter {
    val currentTrack: MusicTrack
    val alsoTracks: ArrayList<MusicTrack>
    var canSubscribe: Boolean
        private set

    constructor(current: MusicTrack, others: ArrayList<MusicTrack>, canSubscribe: Boolean) {
        this.currentTrack = current
        this.alsoTracks = others
        this.canSubscribe = canSubscribe
    }

    constructor(json: JSONObject) {
        // getJSONObject throws JSONException when "current" or "also" is missing, so both keys are
        // required; only can_subscribe falls back, to false.
        this.currentTrack = MusicTrack(json.getJSONObject("current"))
        this.alsoTracks = VKList(json.getJSONObject("also"), MusicTrack.jsonParser)
        this.canSubscribe = json.optBoolean("can_subscribe", false)
    }


    constructor(s: Serializer) {
        // The !! makes a null current track in the stream fail with NullPointerException instead
        // of producing a page without one.
        this.currentTrack = s.readStreamParcelable(MusicTrack::class.java.classLoader)!!
        this.alsoTracks = s.readArrayList(MusicTrack.CREATOR)
        this.canSubscribe = s.readBoolean()
    }

    fun setCanSubscribe(canSubscribe: Boolean) {
        this.canSubscribe = canSubscribe
    }

    override fun serializeTo(s: Serializer) {
        with(s){
            writeStreamParcelable(this@PodcastPage.currentTrack)
            writeList(this@PodcastPage.alsoTracks)
            writeBoolean(this@PodcastPage.canSubscribe)
        }
    }

    companion object {
        @JvmField val CREATOR: Serializer.Creator<PodcastPage> = object : Serializer.Creator<PodcastPage> {
            override fun createFromSerializer(s: Serializer): PodcastPage? {
                return PodcastPage(s)
            }

            override fun newArray(i: Int): Array<PodcastPage?> {
                return arrayOfNulls(i)
            }
        }

        @JvmField val jsonParser = object : JsonParser<PodcastPage> {
            override fun parse(json: JSONObject): PodcastPage? {
                return PodcastPage(json)
            }
        }
    }
}
