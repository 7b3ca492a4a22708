/*
 * Holds one voice-message track as a mutable value: identity fields (ids, owner, file URIs,
 * duration) are set only by a constructor or copyFrom, while playback state (loading, playing,
 * progress, volume) can be changed freely by callers. A track can be built from raw values, from
 * an AttachAudioMsg, or from another track, or it can be read back from a Serializer stream or
 * Parcel. serializeTo and the Serializer constructor must keep the same field order. Equality and
 * hash use only the ids and URIs, so copies that differ in progress or playing state still match.
 */
package com.vk.im.ui.media.audiomsg

import android.os.Parcel
import android.support.annotation.FloatRange
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.attaches.AttachAudioMsg

/**
 * The no-arg primary constructor leaves every field at its default; the secondary constructors
 * delegate to it and then assign.
 */
class AudioMsgTrack() : Serializer.StreamParcelable {
    var localId: Int = 0
        private set
    var vkId: Int = 0
        private set
    var ownerId: Int = 0
        private set
    var localFileUri: String = ""
        private set
    var remoteFileUri: String = ""
        private set
    var duration: Int = 0
        private set
    var loading: Boolean = false
    var playing: Boolean = false
    @FloatRange(from = 0.0, to = 1.0)
    var playProgress: Float = 0.toFloat()
    /** The playback volume the player gives this track (a pending voice message keeps its own). */
    @FloatRange(from = 0.0, to = 1.0)
    var volume: Float = 1f

    /**
     * Truncates toward zero: duration 30 at playProgress 0.5 gives 15, and duration 10 at 0.33
     * gives 3 rather than 3.3.
     */
    val playedDuration: Int
        get() = (duration * playProgress).toInt()

    constructor(localId: Int, vkId: Int, ownerId: Int, localFileUri: String, remoteFileUri: String, duration: Int) : this() {
        this.localId = localId
        this.vkId = vkId
        this.ownerId = ownerId

        this.localFileUri = localFileUri
        this.remoteFileUri = remoteFileUri

        this.duration = duration

        this.loading = false
        this.playing = false
        this.playProgress = 0f
    }

    /**
     * Sets playback state as well as identity; volume stays at its default of 1.
     */
    constructor(localId: Int, vkId: Int, ownerId: Int, localFileUri: String, remoteFileUri: String, duration: Int,
                loading: Boolean, playing: Boolean, playProgress: Float) : this() {
        this.localId = localId
        this.vkId = vkId
        this.ownerId = ownerId

        this.localFileUri = localFileUri
        this.remoteFileUri = remoteFileUri

        this.duration = duration

        this.loading = loading
        this.playing = playing
        this.playProgress = playProgress
    }

    /**
     * vkId comes from the attachment's id; playback state starts idle with zero progress.
     */
    constructor(msg: AttachAudioMsg) : this() {
        localId = msg.localId
        vkId = msg.id
        ownerId = msg.ownerId

        localFileUri = msg.localFile
        remoteFileUri = msg.sourceUrl

        duration = msg.duration

        loading = false
        playing = false
        playProgress = 0f
    }

    /**
     * copy-constructor
     */
    constructor(track: AudioMsgTrack) : this() {
        copyFrom(track)
    }

    fun copy(): AudioMsgTrack {
        return AudioMsgTrack(this)
    }

    /**
     * Overwrites every field, volume included, so a reused instance can mirror another track's
     * full playback state.
     */
    fun copyFrom(track: AudioMsgTrack) {
        this.localId = track.localId
        this.vkId = track.vkId
        this.ownerId = track.ownerId

        this.localFileUri = track.localFileUri
        this.remoteFileUri = track.remoteFileUri

        this.duration = track.duration

        this.loading = track.loading
        this.playing = track.playing
        this.playProgress = track.playProgress
        this.volume = track.volume
    }

    /**
     * Writes nine values in a fixed order that the Serializer constructor reads back one for one;
     * changing either side alone breaks reading.
     */
    override fun serializeTo(s: Serializer) {
        s.writeInt(localId)
        s.writeInt(vkId)
        s.writeInt(ownerId)

        s.writeString(localFileUri)
        s.writeString(remoteFileUri)

        s.writeInt(duration)

        s.writeBoolean(loading)
        s.writeBoolean(playing)
        s.writeFloat(playProgress)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel writing goes through the same Serializer layout, so the parcel and stream forms stay
     * identical.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(dest))
    }

    constructor(s: Serializer) : this() {
        localId = s.readInt()
        vkId = s.readInt()
        ownerId = s.readInt()

        // A null string here throws NullPointerException instead of producing an empty URI.
        localFileUri = s.readString()!!
        remoteFileUri = s.readString()!!

        duration = s.readInt()

        loading = s.readBoolean()
        playing = s.readBoolean()
        playProgress = s.readFloat()
    }

    /**
     * Duration and all playback fields are ignored, so a track still equals its earlier self after
     * its progress or playing flag changes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioMsgTrack) return false

        if (localId != other.localId) return false
        if (vkId != other.vkId) return false
        if (ownerId != other.ownerId) return false

        if (localFileUri != other.localFileUri) return false
        if (remoteFileUri != other.remoteFileUri) return false

        return true
    }

    /**
     * Built from exactly the fields that equals compares, so equal tracks always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + vkId
        result = 31 * result + ownerId

        result = 31 * result + localFileUri.hashCode()
        result = 31 * result + remoteFileUri.hashCode()

        return result
    }

    override fun toString(): String {
        return "AudioMsgTrack(localId=$localId, vkId=$vkId, ownerId=$ownerId, localFileUri='$localFileUri', remoteFileUri='$remoteFileUri', duration=$duration, isLoading=$loading, isPlaying=$playing, playProgress=$playProgress)"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<AudioMsgTrack> = object : Serializer.Creator<AudioMsgTrack> {
            override fun createFromSerializer(s: Serializer): AudioMsgTrack {
                return AudioMsgTrack(s)
            }

            override fun newArray(size: Int): Array<AudioMsgTrack?> {
                return arrayOfNulls(size)
            }
        }
    }
}
