package com.vk.im.engine.internal.longpoll;

import com.vk.im.api.ApiExecutor;
import com.vk.im.engine.EngineApi;
import com.vk.im.engine.event.ContentChangedEvent;
import com.vk.im.engine.event.EngineEvent;
import com.vk.im.engine.event.OnBatchUpdateEvent;
import com.vk.im.engine.internal.api_commands.poll.PollCommand;
import com.vk.im.engine.internal.storage.EngineStorage;
import com.vk.im.engine.internal.storage.Transaction;
import com.vk.im.engine.models.attachments.LpEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Класс, который обеспечивает получение экшенов/событий из ЛП
 */
class PollLoader {
    /**
     * 2000 ms and 25000 ms respectively.
     */
    public static final long SHORT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(2L);
    public static final long LONG_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(25L);
    private static final Object tag = PollLoader.class.getSimpleName();

    /**
     * Запрашивает у сервера ЛП новые события, догружает недостающие данные
     * и применяет всё к хранилищу в одной транзакции
     */
    public final LongPollInfo2 poll(
            EngineApi engine,
            String server,
            String key,
            long ts,
            long timeout) throws Exception {
        ApiExecutor exec = engine.getApiConfig();
        EngineStorage storage = engine.getStorage();
        int storageVer = engine.getMember().getId();
        String lang = engine.getImConfig().getLanguageCode();

        // грузим пачку событий
        PollCommand cmd = new PollCommand.Builder()
                .setServer(server)
                .setKey(key)
                .setTs(ts)
                .setTimeout(timeout)
                .setExtended(false)
                .build();
        PollCommand.Response response = cmd.execute(exec);

        // Цепочка для применения к БД
        List<LongPollEventHandler> storageHandlers = new ArrayList<>();
        LongPollDeleteSink deleteSink = new LongPollDeleteSink();
        LongPollInfo info = new LongPollInfo();
        LongPollSink sink = new LongPollSink();

        // Добавляем в цепочку все события лонгпула
        for (LpEvent event : response.getEvents()) {
            LongPollEventHandler eventHandler = LongPollEventMapper.create(engine, event);
            storageHandlers.add(eventHandler);
        }

        // Догружаем недостающие данные, пока обработчикам чего-то не хватает
        while (true) {
            deleteSink.reset();

            for (LongPollEventHandler eventHandler : storageHandlers) {
                eventHandler.dispatch(info, deleteSink);
            }

            if (deleteSink.isFinished()) {
                break;
            }

            // загрузка недостающих данных
            HistoryLoader loader = new HistoryLoader(deleteSink, storageVer, lang, false, info);
            loader.load(exec);
        }

        // Handlers are applied in list order inside one transaction, which is marked successful
        // only if none threw.
        Transaction tx = storage.getTransactionHandler();
        tx.begin();
        try {
            // Проигрываем собранный массив событий в транзакции
            for (LongPollEventHandler eventHandler : storageHandlers) {
                eventHandler.dispatch(info);
            }
            tx.markSuccessful();
        } finally {
            tx.end();
        }

        // Post-storage шаг
        for (LongPollEventHandler h : storageHandlers) {
        }

        for (LongPollEventHandler h : storageHandlers) {
            h.dispatch(sink);
        }
        List<EngineEvent> changedEvents = sink.buildEvents(engine, tag);

        // Отправляем нотификации о событиях
        if (sink.hasContentChanged()) {
            engine.dispatch(this, new ContentChangedEvent(tag));
        } else {
            engine.dispatchAll(this, changedEvents);
        }

        // Если был массаив событий/элементов истории - отправляем сигнал
        if (!response.getEvents().isEmpty()) {
            engine.dispatch(this, new OnBatchUpdateEvent(response.getEvents(), changedEvents));
        }

        // LongPollSyncThread stores the returned ts and pts.
        return new LongPollInfo2(response.getTs(), response.getPts());
    }
}
