/*
 * Key type for a bundle entry whose value is a Boolean.
 */
package com.vk.core.bundle

class BooleanKey(key: String) : BundleKey(key, Descriptor.Boolean)
