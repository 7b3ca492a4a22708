/*
 * An event built without a tag that exposes an int id and a text string as public fields.
 */
package com.vk.im.engine.event

class OnIdAndTokenEvent(val id: Int, val text: String) : EngineEvent()
