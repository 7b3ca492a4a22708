package com.vk.core.serialize

import org.json.JSONObject

/** An object that writes itself as JSON. */
interface JsonSerializable {
    fun toJson(): JSONObject
}
