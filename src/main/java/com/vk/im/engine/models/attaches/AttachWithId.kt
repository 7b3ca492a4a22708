package com.vk.im.engine.models.attaches

import com.vk.im.engine.models.Actionable

/**
 * Attachment that has an ID.
 */
interface AttachWithId : Attach, Actionable
