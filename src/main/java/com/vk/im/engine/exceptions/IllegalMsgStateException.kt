package com.vk.im.engine.exceptions

/** A message (or its attaches, forwards) is not in the state an action on it needs. */
open class IllegalMsgStateException(message: String?, cause: Throwable?) : ImEngineException(message, cause)
