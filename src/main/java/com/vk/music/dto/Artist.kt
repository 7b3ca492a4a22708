/*
 * Holds one music artist and converts it between JSON, the Serializer stream and direct
 * construction. serializeTo writes id, name, bio, genres, photo, and the Serializer constructor
 * reads them back in that same order. The companion's CREATOR and jsonParser let generic list
 * readers build artists. Equality and hashing cover all five fields.
 */
package com.vk.music.dto

import com.vk.core.serialize.Serializer
import com.vk.dto.common.Image
import org.json.JSONObject
import sova.x.data.JsonParser

class Artist : Serializer.StreamParcelableAdapter {

    val id: String
    val name: String?
    private val bio: String?
    val genres: List<Genre>?
    val photo: Image?

    constructor(id: String, name: String? = null, bio: String? = null, genre: List<Genre>? = null, photo: Image? = null){
        this.id = id
        this.name = name
        this.bio = bio
        this.genres = genre
        this.photo = photo
    }

    /**
     * optString yields an empty string rather than null for a missing key, so name and bio are
     * never null on this path; genres are built by JsonParser.parseList with the Genre parser.
     */
    constructor(json: JSONObject) {
        this.id = json.optString("id")
        this.name = json.optString("name")
        this.bio = json.optString("bio")
        this.genres = JsonParser.parseList(json, "genres", Genre.jsonCreator)
        this.photo = Image(json.optJSONArray("photo"))
    }

    constructor(s: Serializer) {
        // A null id from the stream becomes an empty string, which isIdValid then rejects.
        this.id = s.readString() ?: ""
        this.name = s.readString()
        this.bio = s.readString()
        this.genres = s.readArrayList(Genre.CREATOR)
        this.photo = s.readStreamParcelable(Image::class.java.classLoader)
    }


    override fun serializeTo(s: Serializer) {
        with(s){
            writeString(this@Artist.id)
            writeString(this@Artist.name)
            writeString(this@Artist.bio)
            writeList(this@Artist.genres)
            writeStreamParcelable(this@Artist.photo)
        }
    }

    fun isIdValid(): Boolean {
        // Example: ids "" and "0" return false, while "15" returns true.
        return id.isNotEmpty() && "0" != id
    }

    fun hasName(): Boolean {
        // A name only counts when the id is valid, so an artist with id "0" and name "X" reports
        // false.
        if (!isIdValid()) return false

        return !name.isNullOrEmpty()
    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is Artist) return false

        if( id == other.id &&
            name == other.name &&
            bio == other.bio &&
            genres == other.genres &&
            photo == other.photo ) return true
        return false
    }

    override fun hashCode(): Int {
        // Mixes the same five fields that equals compares, multiplying by 31 at each step and
        // using 0 for null, so equal artists give equal hashes.
        var i = id.hashCode()
        i = 31 * i + (name?.hashCode() ?: 0)
        i = 31 * i + (bio?.hashCode() ?: 0)
        i = 31 * i + (genres?.hashCode() ?: 0)
        i = 31 * i + (photo?.hashCode() ?: 0)
        return i
    }

    override fun toString(): String {
        return "Artist(id=$id, name=$name, bio=$bio, genres=$genres, photos=$photo)"
    }

    companion object {
        @JvmField val CREATOR: Serializer.Creator<Artist> = object : Serializer.Creator<Artist> {
            override fun createFromSerializer(s: Serializer): Artist? {
                return Artist(s)
            }

            override fun newArray(i: Int): Array<Artist?> {
                return arrayOfNulls(i)
            }
        }

        @JvmField val jsonParser = object : JsonParser<Artist> {
            override fun parse(json: JSONObject): Artist? {
                return Artist(json)
            }
        }
    }
}
