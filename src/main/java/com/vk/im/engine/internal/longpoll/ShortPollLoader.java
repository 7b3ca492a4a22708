package com.vk.im.engine.internal.longpoll;

import com.vk.im.api.ApiExecutor;
import com.vk.im.api.exceptions.VKApiException;
import com.vk.im.engine.EngineApi;
import com.vk.im.engine.event.ContentChangedEvent;
import com.vk.im.engine.internal.api_commands.longpoll.LongPollInitApiCmd;
import com.vk.im.engine.internal.longpoll.actions.DialogCounterAction;
import com.vk.im.engine.internal.longpoll.actions.PushSettingsAction;
import com.vk.im.engine.internal.longpoll.actions.DialogPushSettingsAction;
import com.vk.im.engine.internal.storage.EngineStorage;
import com.vk.im.engine.internal.storage.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Класс, который получает начальное состояние ЛП и применяет счётчики и настройки push к хранилищу. */
class ShortPollLoader {
    private static final Object tag = ShortPollLoader.class.getSimpleName();

    /** Запрашивает начальное состояние ЛП, применяет его к хранилищу и возвращает параметры подключения */
    public final LongPollInfo2 pollOnce(EngineApi engine)
            throws InterruptedException, IOException, VKApiException {
        ApiExecutor exec = engine.getApiConfig();
        EngineStorage storage = engine.getStorage();
        int storageVer = engine.getMember().getId();
        String lang = engine.getImConfig().getLanguageCode();
        String weNeedThis = engine.getImConfig().getDeviceId();

        // ходим в апи для получения данных для упрощенного лонгпула
        LongPollInitApiCmd cmd = new LongPollInitApiCmd.Builder().setDeviceId(weNeedThis).setAwaitNetwork(false).build();
        LongPollInitApiCmd.LongPollInitResponse history = cmd.execute(exec);

        // Цепочка для применения к БД
        List<LongPollEventHandler> storageHandlers = new ArrayList<>();
        LongPollDeleteSink deleteSink = new LongPollDeleteSink();
        LongPollInfo info = new LongPollInfo();
        LongPollSink sink = new LongPollSink();

        // The unread counter is applied before the push settings because applyToStorage runs in
        // list order.
        storageHandlers.add(new DialogCounterAction(engine, history.unreadDialogsCount));
        // обслуживание push
        storageHandlers.add(new PushSettingsAction(engine));
        storageHandlers.add(new DialogPushSettingsAction(engine, history.dialogNotifications));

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

        // Both actions are written in one transaction and committed only if neither threw.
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

        // Отправляем нотификации о событиях
        engine.dispatch(this, new ContentChangedEvent(tag));

        // Connection parameters for later polls: live ts, history pts, live server and key.
        return new LongPollInfo2(
                history.lpLiveTs, history.lpHistoryPts, history.lpLiveServer, history.lpLiveKey);
    }
}
