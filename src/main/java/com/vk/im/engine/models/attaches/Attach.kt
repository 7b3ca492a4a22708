package com.vk.im.engine.models.attaches

import com.vk.core.serialize.Serializer

/**
 * Базовый интерфейс любого аттача сообщения
 */
interface Attach : Serializer.StreamParcelable {

    var localId: Int

    /**
     * @return состояние передачи аттача
     */
    /**
     * Устанавливает состояние передачи аттача
     */
    var syncState: AttachSyncState

    /**
     * @return ID владельца аттача
     */
    val ownerId: Int

    /**
     * AttachAudio returns fileUrl here, AttachAudioMsg returns sourceUrl.
     */
    val url: String
}
