/*
 * Maps numeric online-status ids to enum values and caches lookups in a SparseArray.
 */
package com.vk.im.engine.models

import android.util.SparseArray

enum class Online constructor(val id: Int) {

    NONE(0), WEB(1), MOBILE(2), VK_MOBILE(3);

    companion object {
        private val cache = SparseArray<Online>(values().size)

        /**
         * Returns the cached value if present; otherwise it scans all values, throws
         * IllegalArgumentException for an unknown id, and caches the match.
         */
        fun fromId(id: Int): Online {
            var result = cache.get(id)
            if (result != null) {
                return result
            }

            result = Online.values().firstOrNull { it.id == id }
            requireNotNull(result){ "Illegal id: $id" }

            cache.put(id, result)

            return result
        }
    }

}
