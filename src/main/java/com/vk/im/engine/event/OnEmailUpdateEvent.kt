/*
 * Carries updated Email entities in an EntityIntMap along with a tag; toString leaves out the tag.
 */
package com.vk.im.engine.event

import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.emails.Email

class OnEmailUpdateEvent(tag: Any?, val emails: EntityIntMap<Email>) : EngineEvent(tag) {
    override fun toString(): String = "OnEmailUpdateEvent(emails=${emails})"
}
