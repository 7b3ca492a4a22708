/*
 * Key type for a bundle entry whose value is a Float.
 */
package com.vk.core.bundle

class FloatKey(key: String) : BundleKey(key, Descriptor.Float)
