/*
 * Key type for a bundle entry whose value is a Long.
 */
package com.vk.core.bundle

class LongKey(key: String) : BundleKey(key, Descriptor.Long)
