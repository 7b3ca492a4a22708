/*
 * Identifies a bundle entry by its name and value type, so the same name with a different
 * descriptor is a different key.
 */
package com.vk.core.bundle

open class BundleKey(val key: String, val descriptor: Descriptor) {

    override fun hashCode() = key.hashCode() * 2 + descriptor.ordinal * 3

    override fun equals(other: Any?): Boolean {
        val some = other as? BundleKey
        return some?.descriptor === descriptor && some?.key == key
    }

}
