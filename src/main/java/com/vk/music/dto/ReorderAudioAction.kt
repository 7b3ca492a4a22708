/*
 * Records a change to one track's place in a list, either a move to a position or an insertion
 * after an index. The action is identified by track id and owner id. Each companion factory sets
 * one of position and afterIndex and fixes the other at -1, and isRemoved and isMoved read the
 * state back from those two numbers. After creation, only position and afterIndex change, through
 * setters that clamp them to -1 or above. The Serializer stream holds trackId, ownerId, title,
 * position and afterIndex in that order.
 */
package com.vk.music.dto

import com.vk.core.serialize.Serializer
import java.util.Objects
import sova.x.audio.MusicTrack

class ReorderAudioAction: Serializer.StreamParcelableAdapter {

    val trackId: Int
    val ownerId: Int
    private val title: String?

    /**
     * Не меньше -1. Трек считается перемещённым (см. [isMoved]), если он не удалён и pos != -1.
     */
    var position: Int
        private set

    /**
     * Номер трека, после которого он был добавлен(начиная с 0). Если == -1, то трек был удален
     */
    var afterIndex: Int
        private set

    constructor(trackId: Int, ownerId: Int, title: String?, position: Int, afterIndex: Int){
        this.trackId = trackId
        this.ownerId = ownerId
        this.title = title
        this.position = position
        this.afterIndex = afterIndex
    }

    constructor(musicTrack: MusicTrack, position: Int, afterIndex: Int): this(musicTrack.id, musicTrack.ownerId, musicTrack.title, position, afterIndex)


    constructor(s: Serializer) {
        this.trackId = s.readInt()
        this.ownerId = s.readInt()
        this.title = s.readString()
        this.position = s.readInt()
        this.afterIndex = s.readInt()
    }

    fun setPosition(position: Int) {
        // Values below -1 are clamped, so setPosition(-7) stores -1 and isMoved then returns
        // false.
        this.position = Math.max(-1, position)
    }

    fun setAfterIndex(afterIndex: Int) {
        this.afterIndex = Math.max(-1, afterIndex)
    }

    fun isRemoved(): Boolean {
        return afterIndex == -1
    }

    fun isMoved(): Boolean {
        return !isRemoved() && position != -1
    }

    override fun serializeTo(s: Serializer) {
        with(s){
            writeInt(this@ReorderAudioAction.trackId)
            writeInt(this@ReorderAudioAction.ownerId)
            writeString(this@ReorderAudioAction.title)
            writeInt(this@ReorderAudioAction.position)
            writeInt(this@ReorderAudioAction.afterIndex)
        }
    }

    override fun equals(other: Any?): Boolean {
        if(other !is ReorderAudioAction){
            return false
        }

        // Identity is the track alone. Two actions with the same trackId and ownerId are equal
        // whatever their position, afterIndex or title, so a set keeps at most one action per
        // track. hashCode uses the same two fields.
        return ownerId == other.ownerId && trackId == other.trackId
    }

    override fun hashCode(): Int {
        return Objects.hash(trackId, ownerId)
    }

    companion object {

        @JvmField val CREATOR: Serializer.Creator<ReorderAudioAction> = object : Serializer.Creator<ReorderAudioAction> {
            override fun createFromSerializer(s: Serializer): ReorderAudioAction? {
                return ReorderAudioAction(s)
            }

            override fun newArray(i: Int): Array<ReorderAudioAction?> {
                return arrayOfNulls(i)
            }
        }

        @JvmStatic
        fun forPosition(musicTrack: MusicTrack, position: Int): ReorderAudioAction {
            return ReorderAudioAction(musicTrack, position, -1)
        }

        @JvmStatic
        fun forAfter(musicTrack: MusicTrack, afterIndex: Int): ReorderAudioAction {
            return ReorderAudioAction(musicTrack, -1, afterIndex)
        }
    }

}
