/*
 * Key type for a bundle entry holding a JsonSerializable object, which parseJsonSerialize
 * rebuilds.
 */
package com.vk.core.bundle

class JsonSerializeKey(key: String) : BundleKey(key, Descriptor.JSONSerialize)
