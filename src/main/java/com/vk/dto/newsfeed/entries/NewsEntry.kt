package com.vk.dto.newsfeed.entries

import com.vk.core.serialize.Serializer

/**
 * Элемент новостной ленты
 */
abstract class NewsEntry : Serializer.StreamParcelableAdapter() {
    /**
     * Empty, but gives NewsEntry a companion object that extension functions can target; both id
     * getters below return null unless a subclass overrides them.
     */
    companion object {}

    /**
     * Тип для текущего элемента ленты
     */
    abstract val type: Int

    /**
     * Видимость элемента в ленте
     */
    var visible: Boolean = true

    /**
     * Строка с идентификатором текущей записи.
     */
    open val ownerPostId: String?
        get() = null

    /**
     * Строка с идентификатором текущей записи, включающая в себя префикс типа записи.
     */
    open val wallPostId: String?
        get() = null
}
