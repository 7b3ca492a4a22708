/*
 * An event built without a tag that holds an int id and a text string as private fields.
 */
package com.vk.im.engine.event

class OnIdAndTextEvent(private val id: Int, private val text: String) : EngineEvent()
