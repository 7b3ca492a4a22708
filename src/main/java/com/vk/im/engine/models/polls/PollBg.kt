/*
 * Common type that Poll uses to hold and serialize its optional background.
 */
package com.vk.im.engine.models.polls

import com.vk.core.serialize.Serializer

interface PollBg : Serializer.StreamParcelable
