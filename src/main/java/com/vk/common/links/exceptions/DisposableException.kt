package com.vk.common.links.exceptions

/**
 * Given to a link listener's onError when the request that opens the link was disposed before it
 * answered.
 */
class DisposableException : Exception("disposed")
