/*
 * Holds one stored background task record with an id, time, type and info, and compares records by
 * value so that equal records also hash equally.
 */
package com.vk.im.engine.models

class BgTaskStorageInfo(val id: Int, val time: Long, val type: String, val info: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BgTaskStorageInfo) return false

        if (id != other.id) return false
        if (time != other.time) return false
        if (type != other.type) return false
        if (info != other.info) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the four fields in the same order that equals checks them, multiplying by 31 at
        // each step.
        var result = id
        result = 31 * result + time.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + info.hashCode()
        return result
    }

    override fun toString(): String {
        return "BgTaskStorageInfo(id=$id, time=$time, type=$type, info=$info)"
    }
}
