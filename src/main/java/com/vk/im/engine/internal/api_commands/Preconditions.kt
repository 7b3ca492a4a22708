/*
 * Throws IllegalArgumentException with message "Illegal <name> value: <value>" when isValid is
 * false.
 */
package com.vk.im.engine.internal.api_commands

internal object Preconditions {

    fun requireValue(name: String, value: Any?, isValid: Boolean) = require(isValid) { "Illegal $name value: $value" }

}
