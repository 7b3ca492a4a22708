/*
 * Key type for a bundle entry whose value is a Double.
 */
package com.vk.core.bundle

class DoubleKey(key: String) : BundleKey(key, Descriptor.Double)
