package com.vk.im.engine.utils

import android.webkit.MimeTypeMap
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachArticle
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachGiftSimple
import com.vk.im.engine.models.attaches.AttachGiftStickersProduct
import com.vk.im.engine.models.attaches.AttachGraffiti
import com.vk.im.engine.models.attaches.AttachImage
import com.vk.im.engine.models.attaches.AttachLink
import com.vk.im.engine.models.attaches.AttachMap
import com.vk.im.engine.models.attaches.AttachMarket
import com.vk.im.engine.models.attaches.AttachSticker
import com.vk.im.engine.models.attaches.AttachVideo
import com.vk.im.engine.models.attaches.AttachWall
import com.vk.im.engine.models.attaches.AttachWallReply

/**
 * Helper methods for attaches
 */
@Suppress("MemberVisibilityCanBePrivate")
object AttachUtils {

    @JvmStatic
    fun filterByClass(fromList: Collection<Attach>, ofClass: Class<out Attach>): List<Attach> {
        // isInstance also matches subclasses of ofClass. The order of fromList is kept.
        return fromList.filter { ofClass.isInstance(it) }
    }

    @JvmStatic
    fun getMimeType(doc: AttachDoc): String {
        // An extension with no known MIME type gives an empty string, never null.
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(doc.extension)
        return mime ?: ""
    }


    /**
     * Вставляет все аттачи первого аргумента в новый список, в котором каждый Attach может быть
     * указан только один, и заменяет в нем аттачами второго аргумента совпадающие по ключу
     *
     * @param attachesMain    Вставляет первыми в сформированный список
     * @param attachesFromOld Заменит аттач из attachesMain с тем же ключом, если такой есть,
     * иначе будет проигнорирован. Ключом служит localId, если он есть, иначе класс или id аттача.
     * @return новый список аттачей
     */
    @JvmStatic
    fun mergeAttaches(attachesMain: List<Attach>, attachesFromOld: List<Attach>): List<Attach> {
        // Мапа для быстрого поиска аттача.
        // Используется LinkedHashMap вместо HashTable - для запоминания порядка
        val map = LinkedHashMap<Any, Attach>()
        // Order matters. The main list alone creates keys and sets their order. The old list only
        // replaces values, and LinkedHashMap keeps a key's position when it is reassigned.
        putAttaches(attachesMain, map, false)
        putAttaches(attachesFromOld, map, true)
        return ArrayList(map.values)
    }

    /**
     * Вставляет аттачи в карту по Ключу-Значению:
     * Ключ: является уникальным идентификатором аттача (id, либо class)
     * Значение: сам аттач
     *
     * @param attaches список аттачей для вставки
     * @param mapOfAttaches сюда будет вставлено все из attaches по пути
     * @param onlyExisting если true, то происходит вставка значения только если ключ уже
     * существует. Это не приведет к добавлению новых ключей
     */

    private fun putAttaches(attaches: List<Attach>, mapOfAttaches: MutableMap<Any, Attach>, onlyExisting: Boolean) {
        for (attach in attaches) {
            // Формируем ключ для аттача
            val key: Any
            // A positive localId takes priority over every other key. Zero or a negative value
            // means the attach has no local id.
            if (attach.localId > 0) {
                // Ключом будет localId
                key = attach.localId
            } else
            // Если в списке есть аттачи без id, то в качестве ключа берем класс
            if (attach is AttachMap) {
                // For these types the class is the key. Within one list a later attach of the same
                // class overwrites an earlier one, so at most one of each survives.
                key = attach.javaClass
            } else if (attach is AttachArticle) {
                key = attach.javaClass
            } else if (attach is AttachMarket) {
                key = attach.javaClass
            } else if (attach is AttachSticker) {
                key = attach.javaClass
            } else if (attach is AttachGiftSimple) {
                key = attach.javaClass
            } else if (attach is AttachGraffiti) {
                key = attach.javaClass
            } else if (attach is AttachGiftStickersProduct) {
                key = attach.javaClass
            } else if (attach is AttachAudioMsg) {
                key = attach.javaClass
            } else if (attach is AttachLink) {
                key = attach.javaClass
            } else if (attach is AttachWall) {
                key = attach.javaClass
            } else if (attach is AttachWallReply) {
                key = attach.javaClass
            } else if (attach is AttachVideo) {
                // Media attaches are keyed by their id, not by class, so several of one type can
                // coexist.
                key = attach.id
            } else if (attach is AttachAudio) {
                key = attach.id

            } else if (attach is AttachImage) {
                key = attach.id

            } else if (attach is AttachDoc) {
                key = attach.id
            } else {
                // An attach type not listed here makes the whole merge throw. A new attach type
                // must be added to this chain.
                throw IllegalStateException("Unknown attach")
            }
            // On the second pass, an attach whose key was not created by the first pass is
            // dropped.
            if (onlyExisting && !mapOfAttaches.containsKey(key)) {
                continue
            }
            mapOfAttaches[key] = attach
        }
    }
}
