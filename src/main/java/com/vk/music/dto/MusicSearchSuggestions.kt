/*
 * Carries one search suggestion as four strings (title, subtitle, context, type) and converts it
 * to and from JSON and the Serializer stream. Every field is non-null. The Serializer constructor
 * turns a null read into an empty string, and the JSON constructor relies on optString, which
 * returns an empty string for a missing key. type is private and is only copied through
 * construction and serialization. CREATOR and jsonParser in the companion let generic readers
 * build instances.
 */
package com.vk.music.dto

import com.vk.core.serialize.Serializer
import org.json.JSONObject
import sova.x.data.JsonParser

class MusicSearchSuggestions: Serializer.StreamParcelableAdapter {
    val title: String
    val subtitle: String
    val context: String
    private val type: String

    constructor(title: String, subtitle: String, context: String, type: String) {
        this.title = title
        this.subtitle = subtitle
        this.context = context
        this.type = type
    }

    /**
     * Read order must match serializeTo: title, subtitle, context, type.
     */
    constructor(s: Serializer) {
        this.title = s.readString() ?: ""
        this.subtitle = s.readString() ?: ""
        this.context = s.readString() ?: ""
        this.type = s.readString() ?: ""
    }

    constructor(json: JSONObject){
        this.title = json.optString("title")
        this.subtitle = json.optString("subtitle")
        this.context = json.optString("context")
        this.type = json.optString("type")
    }

    override fun serializeTo(s: Serializer) {
        with(s){
            // The write order here is the read order of the Serializer constructor; changing one
            // without the other shifts every field.
            writeString(this@MusicSearchSuggestions.title)
            writeString(this@MusicSearchSuggestions.subtitle)
            writeString(this@MusicSearchSuggestions.context)
            writeString(this@MusicSearchSuggestions.type)
        }
    }

    companion object {
        @JvmField val CREATOR: Serializer.Creator<MusicSearchSuggestions> = object : Serializer.Creator<MusicSearchSuggestions> {
            override fun createFromSerializer(s: Serializer): MusicSearchSuggestions? {
                return MusicSearchSuggestions(s)
            }

            override fun newArray(i: Int): Array<MusicSearchSuggestions?> {
                return arrayOfNulls(i)
            }
        }

        @JvmField val jsonParser = object : JsonParser<MusicSearchSuggestions> {
            override fun parse(json: JSONObject): MusicSearchSuggestions? {
                return MusicSearchSuggestions(json)
            }
        }
    }
}
