/*
 * Keeps a list of Hint objects read from the items array of a JSON object and writes the list back
 * in the same shape. without builds a new list and leaves this one unchanged.
 */
package com.vk.dto.hints

import com.vk.core.serialize.JsonSerializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HintList(json: JSONObject?) : JsonSerializable {

    private val hints = mutableListOf<Hint>()

    init {
        // A null json or a missing items array leaves the list empty, and entries that fromJson
        // rejects are skipped.
        json?.optJSONArray("items")?.let { array ->
            for (i in 0 until array.length()) {
                val hint = Hint.fromJson(array.optJSONObject(i))
                if (hint != null) {
                    hints += hint
                }
            }
        }
    }

    constructor() : this(null)

    fun findById(id: String) = hints.firstOrNull { it.id == id }

    fun without(hint: Hint): HintList {
        val result = HintList()
        for (item in hints) {
            // Uses Hint.equals, so every entry that shares hint's id is dropped.
            if (hint != item) {
                result.hints.add(item)
            }
        }
        return result
    }

    @Throws(JSONException::class)
    override fun toJson(): JSONObject {
        val array = JSONArray()
        for (hint in hints) {
            array.put(hint.toJson())
        }
        return JSONObject().put("items", array)
    }
}
