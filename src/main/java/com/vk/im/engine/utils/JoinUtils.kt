package com.vk.im.engine.utils

import com.vk.im.engine.models.Actionable
import com.vk.im.engine.utils.collection.IntCollection

/**
 * Joins ids and values into one string, as SQL lists and API parameters need them.
 */
object JoinUtils {

    @JvmStatic
    fun join(values: IntCollection, separator: String): String {
        val sb = StringBuilder()
        for (i in 0 until values.size()) {
            if (i > 0) sb.append(separator)
            sb.append(values.get(i))
        }
        return sb.toString()
    }

    @JvmStatic
    fun join(values: Collection<*>, separator: String): String = values.joinToString(separator)

    @JvmStatic
    fun joinIds(values: Collection<Actionable>, separator: String): String = values.joinToString(separator) { it.id.toString() }
}
