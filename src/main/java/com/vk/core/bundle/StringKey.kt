/*
 * Key type for a bundle entry whose value is a String.
 */
package com.vk.core.bundle

class StringKey(key: String) : BundleKey(key, Descriptor.String)
