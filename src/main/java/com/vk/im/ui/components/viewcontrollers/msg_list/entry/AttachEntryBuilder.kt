/*
 * Turns one message's attachments into adapter entries for a message list and appends them in a
 * fixed order by kind, not in the order of the attachments. appendEntries copies its inputs into a
 * reused Args holder. It then runs a chain of passes, each scanning the whole attachment list and
 * calling createEntry with a view type number and either one attach or a group of them. Images and
 * videos are merged into a single group entry when there are several, and docs with previews are
 * grouped the same way. Gifts, markets, links and stories pick their view type, or whether they
 * appear at all, from nestedLevel or from hasImages.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.entry

import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachArticle
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.attaches.AttachCall
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachGiftSimple
import com.vk.im.engine.models.attaches.AttachGiftStickersProduct
import com.vk.im.engine.models.attaches.AttachGraffiti
import com.vk.im.engine.models.attaches.AttachImage
import com.vk.im.engine.models.attaches.AttachLink
import com.vk.im.engine.models.attaches.AttachMap
import com.vk.im.engine.models.attaches.AttachMarket
import com.vk.im.engine.models.attaches.AttachMoneyTransfer
import com.vk.im.engine.models.attaches.AttachPlaylist
import com.vk.im.engine.models.attaches.AttachPoll
import com.vk.im.engine.models.attaches.AttachSticker
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.attaches.AttachUnsupported
import com.vk.im.engine.models.attaches.AttachVideo
import com.vk.im.engine.models.attaches.AttachWall
import com.vk.im.engine.models.attaches.AttachWallReply
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg

/**
 * Only provider.startOfDay is used, to compute the scopeDate stamped on every entry built in one
 * call.
 */
class AttachEntryBuilder(private val provider: DayStartResolver) {

    /**
     * Created on the first non-empty call and overwritten by update on each later one, so it
     * always holds the inputs of the most recent non-empty call.
     */
    private var args: Args? = null

    /**
     * Appends to entries and keeps whatever the caller already put there. Output order follows the
     * passes below: for attaches [audio, image], the single-image entry comes first and the audio
     * entry second.
     */
    fun appendEntries(attaches: List<Attach>, msg: Msg?, fwdMsg: FwdMsg?, nestedLevel: Int, entries: MutableList<AdapterEntry>) {
        // An empty list adds nothing, leaves args as it was and skips the msg check below, so msg
        // may be null only in that case.
        if (attaches.isEmpty()) return

        // msg must be non-null whenever attaches is non-empty; the !! throws a
        // NullPointerException otherwise.
        val time = provider.startOfDay(msg!!)
        val prevArgs = args
        if (prevArgs == null) {
            args = Args(attaches, msg, fwdMsg, nestedLevel, time)
        } else {
            prevArgs.update(attaches, msg, fwdMsg, nestedLevel, time)
        }
        // Cannot be null here, because it was either just assigned or prevArgs was already
        // non-null.
        val _args = args!!

        /**
         * Подарки
         */
        if (_args.nestedLevel == 0) {
            // At nestedLevel 0, gifts come before stickers and use their own view types; nested
            // gifts use different numbers and come after graffiti further down.
            _args.attachList
                .asSequence()
                .filterIsInstance<AttachGiftSimple>()
                .forEach { entries += createEntry(59, _args, it) }
        }
        if (_args.nestedLevel == 0) {
            // Top-level variant for gift sticker products, following all simple gifts even when
            // the list order differs.
            _args.attachList
                .asSequence()
                .filterIsInstance<AttachGiftStickersProduct>()
                .forEach { entries += createEntry(61, _args, it) }
        }
        /**
         * Стикеры
         */
        _args.attachList
            .asSequence()
            .filterIsInstance<AttachSticker>()
            .forEach { entries += createEntry(57, _args, it) }
        /**
         * Граффити
         */
        _args.attachList
            .asSequence()
            .filterIsInstance<AttachGraffiti>()
            .forEach { entries += createEntry(72, _args, it) }
        /**
         * Подарки
         */
        if (_args.nestedLevel > 0) {
            // Nested counterpart of the simple-gift pass: for any nestedLevel above 0 it uses a
            // different view type and sits after stickers and graffiti.
            _args.attachList
                    .asSequence()
                    .filterIsInstance<AttachGiftSimple>()
                    .forEach { entries += createEntry(58, _args, it) }
        }
        /**
         * Подарки
         */
        if (_args.nestedLevel > 0) {
            // Nested counterpart of the gift sticker product pass; exactly one of the two variants
            // runs for a given nestedLevel.
            _args.attachList
                    .asSequence()
                    .filterIsInstance<AttachGiftStickersProduct>()
                    .forEach { entries += createEntry(60, _args, it) }
        }

        /**
         * Одиночная фотография
         */
        val imagesCount = _args.attachList.count { it is AttachImage }
        // Counted together with images because a single image gets its own entry only when there
        // are no videos at all.
        val videosCount = _args.attachList.count { it is AttachVideo }
        // With exactly one image and no video, single finds that image. One image plus one video
        // gives a total of 2 and goes to addMediaGroup instead.
        if (imagesCount == 1 && videosCount == 0) {
            entries += createEntry(52, _args, _args.attachList.single { it is AttachImage })
        }

        /**
         * Видова
         */
        addSingleVideoEntries(_args, entries)
        /**
         * Фотографии и видео вперемешку
         */
        addMediaGroup(_args, entries)
        /**
         * Документы
         */
        addDocEntries(_args, entries)
        /**
         * Переводы
         */
        addMoneyTransferEntries(_args, entries)
        /**
         * Плейлисты
         */
        addPlaylistEntries(_args, entries)
        /**
         * Маркет
         */
        addCompactMarketEntries(_args, entries)
        /**
         * Внешние ссылки
         */
        addCompactLinkEntries(_args, entries)
        /**
         * Истории
         */
        addStoryEntries(_args, entries)
        /**
         * Адреса
         */
        addMapEntries(_args, entries)
        /**
         * Статьи
         */
        addArticleEntries(_args, entries)
        /**
         * Звонки
         */
        addCallEntries(_args, entries)
        /**
         * Маркет
         */
        addFullMarketEntries(_args, entries)
        /**
         * Внешние ссылки
         */
        addFullLinkEntries(_args, entries)
        /**
         * Остальные документы
         */
        addOtherDocEntries(_args, entries)
        /**
         * Посты со стен и комментарии к записи
         */
        addWallEntries(_args, entries)
        // Every wall post entry precedes every wall reply entry, whatever their positions in the
        // list.
        addWallReplyEntries(_args, entries)
        /**
         * Голосовые сообщения
         */
        addAudioMsgEntries(_args, entries)
        /**
         * Обычные аудиозаписи
         */
        addAudioEntries(_args, entries)
        /**
         * Опросы
         */
        addPollEntries(_args, entries)
        /**
         * Неизвестные аттачи
         */
        addUnsupportedEntries(_args, entries)
    }

    /**
     * Mirror of the single-image case. Between this, that case and addMediaGroup, exactly one
     * entry results when images plus videos is at least 1, and none when it is 0.
     */
    private fun addSingleVideoEntries(args: Args, entries: MutableList<AdapterEntry>) {
        val imagesCount = args.attachList.count { it is AttachImage }
        val videosCount = args.attachList.count { it is AttachVideo }
        if (imagesCount == 0 && videosCount == 1) {
            entries += createEntry(53, args, args.attachList.single { it is AttachVideo })
        }
    }

    /**
     * Any two or more images or videos, mixed or not, become one entry holding all of them; attach
     * stays null and attachList carries the group.
     */
    private fun addMediaGroup(args: Args, entries: MutableList<AdapterEntry>) {
        val imagesCount = args.attachList.count { it is AttachImage }
        val videosCount = args.attachList.count { it is AttachVideo }
        val totalCount = imagesCount + videosCount
        if (totalCount > 1) {
            // Presized to totalCount. List order is kept, so [video, doc, image] gives the group
            // [video, image].
            val list = ArrayList<Attach>(totalCount)
            args.attachList
                    .asSequence()
                    .filter { it is AttachImage || it is AttachVideo }
                    .forEach { list += it }
            entries += createEntry(54, args, attachList = list)
        }
    }

    /**
     * Counts only docs with a preview. Two or more become one grouped entry, while exactly one
     * gets its own entry; docs without a preview are left to addOtherDocEntries.
     */
    private fun addDocEntries(args: Args, entries: MutableList<AdapterEntry>) {
        val docsCount = args.attachList.count { it is AttachDoc && it.hasPreview() }
        if (docsCount > 1) {
            val docs = args.attachList.filter { it is AttachDoc && it.hasPreview() }
            entries += createEntry(66, args, attachList = docs)
        } else if (docsCount == 1) {
            // Since the count is 1, the loop adds exactly one entry.
            args.attachList
                .asSequence()
                .filter { it is AttachDoc && it.hasPreview() }
                .forEach { entries += createEntry(65, args, it) }
        }
    }

    /**
     * Exact complement of the preview filter above, so each doc ends up in exactly one of the two
     * doc passes.
     */
    private fun addOtherDocEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filter { it is AttachDoc && !it.hasPreview() }
            .forEach { entries += createEntry(64, args, it) }
    }

    private fun addMoneyTransferEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filterIsInstance<AttachMoneyTransfer>()
            .forEach { entries += createEntry(73, args, it) }
    }

    private fun addPlaylistEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filterIsInstance<AttachPlaylist>()
            .forEach { entries += createEntry(74, args, it) }
    }

    /**
     * Markets with images at nestedLevel below 3 get the compact view type. addFullMarketEntries
     * takes the exact complement, so a market with images at level 3 falls through to the full
     * form.
     */
    private fun addCompactMarketEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filterIsInstance<AttachMarket>()
            .filter { it.hasImages() && args.nestedLevel < 3 }
            .forEach { entries += createEntry(70, args, it) }
    }

    /**
     * Also catches markets without images at any depth, so every market yields exactly one entry.
     */
    private fun addFullMarketEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
                .asSequence()
                .filterIsInstance<AttachMarket>()
                .filter { !it.hasImages() || args.nestedLevel >= 3 }
                .forEach { entries += createEntry(69, args, it) }
    }

    /**
     * Same split as for markets. Links with images at nestedLevel 0 to 2 are compact here, and
     * addFullLinkEntries takes the rest.
     */
    private fun addCompactLinkEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filterIsInstance<AttachLink>()
            .filter { it.hasImages() && args.nestedLevel < 3 }
            .forEach { entries += createEntry(68, args, it) }
    }

    /**
     * At nestedLevel 3 or deeper, stories produce no entry, and no later pass picks them up.
     */
    private fun addStoryEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filterIsInstance<AttachStory>()
            .filter { args.nestedLevel < 3 }
            .forEach { entries += createEntry(79, args, it) }
    }

    private fun addFullLinkEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filterIsInstance<AttachLink>()
            .filter { !it.hasImages() || args.nestedLevel >= 3 }
            .forEach { entries += createEntry(67, args, it) }
    }

    private fun addMapEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filterIsInstance<AttachMap>()
            .forEach { entries += createEntry(56, args, it) }
    }

    private fun addArticleEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filterIsInstance<AttachArticle>()
            .forEach { entries += createEntry(77, args, it) }
    }

    private fun addCallEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filterIsInstance<AttachCall>()
            .forEach { entries += createEntry(78, args, it) }
    }

    private fun addWallEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filterIsInstance<AttachWall>()
            .forEach { entries += createEntry(62, args, it) }
    }

    private fun addWallReplyEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filterIsInstance<AttachWallReply>()
            .forEach { entries += createEntry(63, args, it) }
    }

    private fun addAudioMsgEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filterIsInstance<AttachAudioMsg>()
            .forEach { entries += createEntry(71, args, it) }
    }

    private fun addAudioEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filterIsInstance<AttachAudio>()
            .forEach { entries += createEntry(55, args, it) }
    }

    private fun addPollEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
                .asSequence()
                .filterIsInstance<AttachPoll>()
                .forEach { entries += createEntry(80, args, it) }
    }

    /**
     * Only AttachUnsupported instances land here; an attach that none of the filters above matches
     * adds nothing.
     */
    private fun addUnsupportedEntries(args: Args, entries: MutableList<AdapterEntry>) {
        args.attachList
            .asSequence()
            .filterIsInstance<AttachUnsupported>()
            .forEach { entries += createEntry(48, args, it) }
    }

    /**
     * Each call here sets either attach or attachList and leaves the other null through the
     * defaults. The shared fields come from args, so all entries from one appendEntries call carry
     * the same msg, fwdMsg, scopeDate and nestedLevel.
     */
    private fun createEntry(type: Int, args: Args, attach: Attach? = null, attachList: List<Attach>? = null): AdapterEntry {
        return AdapterEntry().apply {
            this.viewType = type
            this.scopeDate = args.scopeDate
            this.msg = args.parentMsg
            this.fwdMsg = args.parentFwdMsg
            this.attach = attach
            this.attachList = attachList
            this.nestedLevel = args.nestedLevel
        }
    }

    /**
     * Mutable fields let update refill the same instance on every call instead of allocating a new
     * holder.
     */
    private data class Args(
        var attachList: List<Attach>,
        var parentMsg: Msg?,
        var parentFwdMsg: FwdMsg?,
        var nestedLevel: Int,
        var scopeDate: Long
    ) {
        /**
         * Overwrites all five fields together, so no value from an earlier call survives into the
         * next.
         */
        fun update(attachList: List<Attach>, parentMsg: Msg?, parentFwdMsg: FwdMsg?, nestedLevel: Int, scopeDate: Long) {
            this.attachList = attachList
            this.parentMsg = parentMsg
            this.parentFwdMsg = parentFwdMsg
            this.nestedLevel = nestedLevel
            this.scopeDate = scopeDate
        }
    }
}
