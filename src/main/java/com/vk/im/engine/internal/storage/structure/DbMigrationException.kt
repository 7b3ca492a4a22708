/*
 * Unchecked exception that requires both a message and an underlying cause.
 */
package com.vk.im.engine.internal.storage.structure

class DbMigrationException(msg: String, cause: Throwable) : RuntimeException(msg, cause)
