/*
 * A single shared handler that overrides nothing, so it has only LongPollEventHandler's own
 * behaviour.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.internal.longpoll.LongPollEventHandler

internal object EmptyAction : LongPollEventHandler()
