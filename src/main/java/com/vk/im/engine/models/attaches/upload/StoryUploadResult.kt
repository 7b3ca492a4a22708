package com.vk.im.engine.models.attaches.upload

/** A story as stories.save stored it. */
class StoryUploadResult(val id: Int, val ownerId: Int, val accessKey: String)
