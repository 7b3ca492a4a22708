/*
 * Carries changed Group entities in an EntityIntMap along with the changer tag; toString prints
 * only the groups.
 */
package com.vk.im.engine.event

import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.groups.Group

class OnGroupUpdateEvent(changerTag: Any?,
        val groups: EntityIntMap<Group>) : EngineEvent(changerTag) {

    override fun toString(): String = "OnGroupUpdateEvent(groups=${groups})"
}
