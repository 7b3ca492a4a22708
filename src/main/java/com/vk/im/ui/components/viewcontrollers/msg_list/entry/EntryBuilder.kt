package com.vk.im.ui.components.viewcontrollers.msg_list.entry

import com.vk.im.ui.components.viewcontrollers.msg_list.entry.CalendarDayStartResolver as ScopeBuilderImpl
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.LinkEmojiFormatter as MsgTextFormatterImpl
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.MsgEntryFactory as MsgContentBuilder
import com.vk.core.util.Provider
import com.vk.core.util.ThreadLocalProviders
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgHistory

/**
 * The builders are fetched from thread-local providers on each access instead of being kept in
 * fields.
 */
internal object EntryBuilder {

    private val scopeBuilderLazy: Provider<ScopeBuilderImpl> = ThreadLocalProviders.threadLocalOf { ScopeBuilderImpl() }
    private val textFormatterLazy: Provider<MsgTextFormatterImpl> = ThreadLocalProviders.threadLocalOf { MsgTextFormatterImpl() }
    private val msgContentBuilderLazy: Provider<MsgContentBuilder> = ThreadLocalProviders.threadLocalOf {
        MsgContentBuilder(scopeBuilder, textFormatter)
    }

    private val scopeBuilder: ScopeBuilderImpl
        get() = scopeBuilderLazy.get()

    private val textFormatter: MsgTextFormatterImpl
        get() = textFormatterLazy.get()

    /**
     * Order: optional BEFORE loader (type 3), then for each message an unread line (type 1, at
     * most once), a date header (type 2) when the day changes, and its content entries; then an
     * optional AFTER loader.
     */
    fun buildEntries(msgHistory: MsgHistory, lastReadVkId: Int): List<AdapterEntry> {
        // Исключаем краевые случаи
        if (msgHistory.list.isEmpty()) {
            // An empty history yields no loader entries, even when hasHistoryBefore or
            // hasHistoryAfter is set.
            return ArrayList(0)
        }

        val msgList = msgHistory.list
        val hasHistoryBefore = msgHistory.hasHistoryBefore
        val hasHistoryAfter = msgHistory.hasHistoryAfter

        val entries = ArrayList<AdapterEntry>()

        // Первый элемент списка
        val firstMsg = msgList.first()
        if (hasHistoryBefore) {
            val entry = AdapterEntry()
            entry.viewType = 3
            entry.scopeDate = scopeBuilder.startOfDay(firstMsg)
            entry.direction = Direction.BEFORE
            entries.add(entry)
        }

        // The unread line is added once, before the first synced incoming message with vkId above
        // lastReadVkId. A negative lastReadVkId turns it off.
        var newLinePlaced = false
        for (i in msgList.indices) {
            val msg = msgList[i]
            val prevMsg = if (i != 0) msgList[i - 1] else null
            val currentDateDayStart = scopeBuilder.startOfDay(msg)
            // The -1 sentinel gives the first message a date header, provided its day start is not
            // -1.
            val prevDayDayStart = if (prevMsg == null) -1L else scopeBuilder.startOfDay(prevMsg)

            // Линия непрочитанных сообщений
            if (lastReadVkId >= 0) {
                // Example: with lastReadVkId = 10 and incoming synced vkIds 9, 11 and 12, the line
                // goes only before 11.
                if (msg.isSynced && msg.isIncoming && msg.vkId > lastReadVkId && !newLinePlaced) {
                    newLinePlaced = true
                    val entry = AdapterEntry()
                    entry.viewType = 1
                    entry.scopeDate = currentDateDayStart
                    entries.add(entry)
                }
            }

            // Заголовок с датой
            val isNewDay = currentDateDayStart != prevDayDayStart
            // The header comes after the unread line. If the first unread message starts a new
            // day, the line sits above that day's header.
            if (isNewDay) {
                val entry = AdapterEntry()
                entry.viewType = 2
                entry.scopeDate = currentDateDayStart
                entries.add(entry)
            }

            msgContentBuilder.addEntries(msg, entries)
        }

        // Последний элемент списка
        val lastMsg = msgList.last()
        if (hasHistoryAfter) {
            val entry = AdapterEntry()
            entry.viewType = 3
            // The AFTER loader uses the day of the last message.
            entry.scopeDate = scopeBuilder.startOfDay(lastMsg)
            entry.direction = Direction.AFTER
            entries.add(entry)
        }

        return entries
    }

    /**
     * Создаем конфигурацию сообщения
     */
    private val msgContentBuilder: MsgContentBuilder
        get() = msgContentBuilderLazy.get()
}
