/*
 * Key type for a bundle entry whose value is an Int.
 */
package com.vk.core.bundle

class IntKey(key: String) : BundleKey(key, Descriptor.Int)
