package com.vk.toggle

/** Feature switches by key, with their values (see [Features]). */
class Toggles {

    open class Toggle<T>(val key: String, val value: T)

    class BooleanToggle(key: String, value: Boolean) : Toggle<Boolean>(key, value)

    class StringToggle(key: String, value: String) : Toggle<String>(key, value)
}
