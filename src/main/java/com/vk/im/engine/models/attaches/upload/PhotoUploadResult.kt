package com.vk.im.engine.models.attaches.upload

/** What the upload server answers for an uploaded photo; photos.saveMessagesPhoto takes all three. */
class PhotoUploadResult(val server: String, val photo: String, val hash: String)
