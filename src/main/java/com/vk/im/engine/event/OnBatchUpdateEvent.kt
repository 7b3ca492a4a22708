/*
 * Carries LpEvent models and engine events together, built without a tag.
 */
package com.vk.im.engine.event

import com.vk.im.engine.models.attachments.LpEvent

class OnBatchUpdateEvent(
        val models: List<LpEvent>,
        val events: List<EngineEvent>
) : EngineEvent()
