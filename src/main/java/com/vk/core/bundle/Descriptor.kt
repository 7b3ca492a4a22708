package com.vk.core.bundle

/** The kind of value a [BundleKey] holds. */
enum class Descriptor {
    Int, Long, Float, Double, Boolean, String, JSONSerialize
}
