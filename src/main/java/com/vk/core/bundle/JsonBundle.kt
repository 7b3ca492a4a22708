/*
 * Stores typed values in a concurrent map keyed by name and type, and converts them to and from
 * JSON. The constructor reads each top-level field as an object carrying one type tag and sends it
 * to the matching setter, and toJson writes the same shape back. Every getter and setter goes
 * through getRaw, getOrDefault or putRaw, so a value is found again only through a key with the
 * same name and type. Subclasses supply parseJsonSerialize to rebuild nested objects.
 */
package com.vk.core.bundle

import com.vk.core.serialize.JsonSerializable
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

abstract class JsonBundle @JvmOverloads constructor(json: JSONObject? = null) : JsonSerializable {

    /**
     * Declared above init because Kotlin runs initializers in order and the constructor fills this
     * map.
     */
    private val values = ConcurrentHashMap<BundleKey, Any>()

    init {
        if (json != null) {
            val keys = json.keys()
            if (keys != null) {
                for (key in keys) {
                    // Each top-level value must be a JSON object, or getJSONObject throws. The
                    // tags are tried in this order, the first one present wins, and an object with
                    // no known tag is skipped.
                    val valueObjects = json.getJSONObject(key)
                    when {
                        valueObjects.has("B") -> setBoolean(BooleanKey(key), valueObjects.getBoolean("B"))
                        valueObjects.has("I") -> setInteger(IntKey(key), valueObjects.getInt("I"))
                        valueObjects.has("L") -> putRaw(LongKey(key), valueObjects.getLong("L"))
                        // JSON numbers are read back as double and narrowed here, so {"F": 0.1} is
                        // stored as 0.1f.
                        valueObjects.has("F") -> putRaw(FloatKey(key), valueObjects.getDouble("F").toFloat())
                        valueObjects.has("D") -> putRaw(DoubleKey(key), valueObjects.getDouble("D"))
                        valueObjects.has("S") -> setString(StringKey(key), valueObjects.getString("S"))
                        valueObjects.has("jS") -> setJsonSerialize(JsonSerializeKey(key), parseJsonSerialize(key, valueObjects.getJSONObject("jS")))
                    }
                }
            }
        }
    }

    private fun <VALUE> getRaw(key: BundleKey): VALUE? {
        return values[key] as VALUE?
    }

    @Suppress("UNCHECKED_CAST")
    private fun <VALUE> getOrDefault(key: BundleKey, defaultValue: VALUE): VALUE {
        return (values[key] as VALUE?) ?: defaultValue
    }

    /**
     * ConcurrentHashMap rejects null values, so null removes the entry instead; setString(k, null)
     * clears k.
     */
    private fun putRaw(key: BundleKey, value: Any?) {
        if (value == null) {
            values.remove(key)
        } else {
            values[key] = value
        }
    }

    /**
     * Accepts any value, but the value must match the key's descriptor, because toJson casts each
     * value by its descriptor.
     */
    fun put(key: BundleKey, value: Any?) = putRaw(key, value)

    fun setBoolean(key: BooleanKey, value: Boolean?) = putRaw(key, value)

    fun getBoolean(key: BooleanKey, defaultValue: Boolean = false) = getOrDefault(key, defaultValue)

    fun getInteger(key: IntKey): Int? = getRaw(key)

    fun setInteger(key: IntKey, value: Int?) = putRaw(key, value)

    fun getInt(key: IntKey, defaultValue: Int) = getOrDefault(key, defaultValue)

    fun <T : JsonSerializable> getJsonSerialize(key: JsonSerializeKey): T? = getRaw(key)

    fun <T : JsonSerializable> setJsonSerialize(key: JsonSerializeKey, value: T?) = putRaw(key, value)

    fun getString(key: StringKey): String? = getRaw(key)

    fun getString(key: StringKey, defaultValue: String) = getOrDefault(key, defaultValue)

    fun setString(key: StringKey, value: String?) = putRaw(key, value)

    fun entries(): Set<Map.Entry<BundleKey, Any>> = values.entries

    /**
     * The default throws, so parsing any "jS" entry fails unless a subclass overrides this.
     */
    open fun parseJsonSerialize(key: String, json: JSONObject): JsonSerializable {
        throw RuntimeException("parseJSONSerialize is not supported")
    }

    override fun equals(other: Any?): Boolean = values == (other as? JsonBundle)?.values

    override fun hashCode(): Int = values.hashCode()

    // Each value is written as an object holding a single type tag: B, I, L, F, D, S or jS
    final override fun toJson(): JSONObject = JSONObject().apply {
        // For example, IntKey("count") holding 5 is written as "count": {"I": 5}.
        for ((field, value) in values) {
            put(field.key, when(field.descriptor) {
                Descriptor.Int -> JSONObject().put("I", value as Int)
                Descriptor.Long -> JSONObject().put("L", value as Long)
                Descriptor.Float -> JSONObject().put("F", value as Float)
                Descriptor.Double -> JSONObject().put("D", value as Double)
                Descriptor.Boolean -> JSONObject().put("B", value as Boolean)
                Descriptor.String -> JSONObject().put("S", value as String)
                Descriptor.JSONSerialize -> JSONObject().put("jS", (value as JsonSerializable?)?.toJson())
            })
        }
    }

}
