package com.vk.im.engine.exceptions

/** An attach of a message could not be uploaded; the message is not sent. */
class AttachUploadException(message: String?, cause: Throwable?) : ImEngineException(message, cause)
