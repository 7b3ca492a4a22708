package com.vk.im.engine.models.attaches.upload

/** Where a message photo is uploaded (photos.getMessagesUploadServer): the url, its album and its owner. */
class PhotosUploadServer(val uploadUrl: String, val albumId: Int, val userId: Int)
