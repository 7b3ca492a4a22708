/*
 * Carries updated User entities in an EntityIntMap along with a tag; toString leaves out the tag.
 */
package com.vk.im.engine.event

import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.users.User

class OnUserUpdateEvent(tag: Any?, val users: EntityIntMap<User>) : EngineEvent(tag) {

    override fun toString(): String = "OnUserUpdateEvent(users=${users})"
}
