/*
 * An exception type with no message, cause or fields.
 */
package com.vk.im.api.exceptions

class MissedExecuteException : Exception()
