/*
 * Builds a menu from a required "main" array and an optional "other" array of MenuInfo JSON
 * objects. The "main" array first passes through DockMod.injectMenuJSON, and the array it returns
 * is what gets parsed. Both lists are serialized in main-then-other order, and the CREATOR reads
 * them back in that same order.
 */
package com.vk.dto.menu

import com.vk.core.serialize.Serializer
import org.json.JSONObject
import sova.x.dockedit.DockMod

class MenuResponse(val main: List<MenuInfo>, val other: List<MenuInfo>) : Serializer.StreamParcelableAdapter() {

    companion object {
        @JvmField
        val CREATOR = object : Serializer.CreatorAdapter<MenuResponse>() {

            override fun createFromSerializer(s: Serializer): MenuResponse {
                // If either stored list is null, the !! throws NullPointerException.
                return MenuResponse(s.readStreamParcelableList(MenuInfo.CREATOR)!!, s.readStreamParcelableList(MenuInfo.CREATOR)!!)
            }

            override fun newArray(size: Int): Array<MenuResponse?> = arrayOfNulls(size)
        }

        fun fromJson(json: JSONObject): MenuResponse {
            val mainOrg = json.getJSONArray("main")
            // The length used for the loop comes from the returned array, not from the JSON input.
            val main = DockMod.injectMenuJSON(mainOrg)
            val mainInfo = ArrayList<MenuInfo>(main.length())
            for (i in 0 until main.length()) {
                val jsonInfo = main.optJSONObject(i)
                // optJSONObject returns null for entries that are not objects, so those entries
                // are skipped rather than failing the parse.
                if (jsonInfo != null) {
                    mainInfo.add(MenuInfo.fromJson(jsonInfo))
                }
            }

            var otherInfo: List<MenuInfo>
            val otherOrg = json.optJSONArray("other")
            if (otherOrg != null) {
                otherInfo = ArrayList<MenuInfo>(otherOrg.length())
                for (i in 0 until otherOrg.length()) {
                    val jsonInfo = otherOrg.optJSONObject(i)
                    if (jsonInfo != null) {
                        otherInfo.add(MenuInfo.fromJson(jsonInfo))
                    }
                }
            } else {
                otherInfo = emptyList()
            }

            return MenuResponse(mainInfo, otherInfo)
        }
    }


    fun hasOther(): Boolean {
        return other.isNotEmpty()
    }

    override fun serializeTo(s: Serializer) {
        s.writeStreamParcelableList(this.main)
        s.writeStreamParcelableList(this.other)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is MenuResponse) {
            // Here the parameter named other shadows the property, so this.other is needed to
            // reach this object's list.
            return main == other.main && this.other == other.other
        } else return false
    }

    override fun hashCode() = main.hashCode() * 31 + other.hashCode()

    override fun toString() = "MenuResponse(main=$main, other=$other)"
}
