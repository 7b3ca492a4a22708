/*
 * Describes a playlist owner: a numeric owner id, a display name, an optional genitive form of the
 * name, a photo string and an int of flags. These round-trip through the Serializer stream in that
 * order.
 */
package com.vk.music.dto

import com.vk.core.serialize.Serializer
import sova.x.UserProfile
import sova.api.Group

class PlaylistOwner : Serializer.StreamParcelableAdapter {

    val ownerId: Int
    val name: String
    val nameGenitive: String?
    val photo: String?
    val flags: Int

    constructor(ownerId: Int, name: String, nameGenitive: String? = null, photo: String? = null, flags: Int = 100){
        this.ownerId = ownerId
        this.name = name
        this.nameGenitive = nameGenitive
        this.photo = photo
        this.flags = flags
    }

    /**
     * From a user profile, flags becomes 1 for a female profile and 0 otherwise, and the genitive
     * name is taken from the profile's extra under first_name_gen.
     */
    private constructor(p: UserProfile): this(p.uid, p.firstName, p.extra.getString("first_name_gen"), p.photo, if (p.female) 1 else 0)
    /**
     * Group ids are negated, so group 42 becomes owner -42; nameGenitive and photo stay null and
     * flags keeps its default of 100.
     */
    private constructor(g: Group): this(-g.id, g.name)


    constructor(s: Serializer) {
        this.ownerId = s.readInt()
        this.name = s.readString() ?: ""
        this.nameGenitive = s.readString()
        this.photo = s.readString()
        this.flags = s.readInt()
    }

    override fun serializeTo(s: Serializer) {
        with(s){
            writeInt(this@PlaylistOwner.ownerId)
            writeString(this@PlaylistOwner.name)
            writeString(this@PlaylistOwner.nameGenitive)
            writeString(this@PlaylistOwner.photo)
            writeInt(this@PlaylistOwner.flags)
        }
    }

    companion object {
        @JvmField val CREATOR: Serializer.Creator<PlaylistOwner> = object : Serializer.Creator<PlaylistOwner> {
            override fun createFromSerializer(s: Serializer): PlaylistOwner? {
                return PlaylistOwner(s)
            }

            override fun newArray(i: Int): Array<PlaylistOwner?> {
                return arrayOfNulls(i)
            }
        }
    }
}
