/*
 * Loads a batch of long-poll history starting at a given point and applies it to local storage.
 * Each history event, plus a fixed set of counter, online, reset and push actions, becomes a
 * handler in one list. All handlers share a single LongPollInfo. They are run over that list in
 * three passes: first repeatedly, to collect and load missing data; then once inside a storage
 * transaction; then once after the commit, to gather change notifications into a sink. The
 * resulting engine events are dispatched, stage timings go to analytics, and the next connection
 * parameters are returned.
 */
package com.vk.im.engine.internal.longpoll;

import android.os.SystemClock;

import com.vk.analytics.eventtracking.AnalyticsListener;
import com.vk.analytics.eventtracking.Event;
import com.vk.core.extensions.SparseArrayExtensions;
import com.vk.im.api.ApiExecutor;
import com.vk.im.engine.EngineApi;
import com.vk.im.engine.event.ContentChangedEvent;
import com.vk.im.engine.event.EngineEvent;
import com.vk.im.engine.event.OnBatchUpdateEvent;
import com.vk.im.engine.event.OnUserAllOfflineEvent;
import com.vk.im.engine.internal.api_commands.longpoll.LongPollHistoryCommand;
import com.vk.im.engine.internal.longpoll.actions.DialogCounterAction;
import com.vk.im.engine.internal.longpoll.actions.OnlineResetAction;
import com.vk.im.engine.internal.longpoll.actions.PushSettingsAction;
import com.vk.im.engine.internal.longpoll.actions.DialogPushSettingsAction;
import com.vk.im.engine.internal.longpoll.actions.StorageResetAction;
import com.vk.im.engine.internal.longpoll.actions.SystemVersionBumpAction;
import com.vk.im.engine.internal.storage.EngineStorage;
import com.vk.im.engine.internal.storage.Transaction;
import com.vk.im.engine.models.attachments.LpEvent;
import com.vk.im.engine.models.messages.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс, который загружает историю событий ЛП и применяет её к хранилищу
 */
class LongPollLoader {
    /**
     * Passed with every event this class dispatches and to the sink, marking them as coming from
     * this loader.
     */
    private static final Object tag = LongPollLoader.class.getSimpleName();

    /**
     * Загружает события начиная с ts, догружает недостающие данные
     * и применяет всё к хранилищу в одной транзакции
     */
    public final LongPollInfo2 loadUpdates(EngineApi engine, long ts) throws Exception {
        ApiExecutor exec = engine.getApiConfig();
        AnalyticsListener analytics = engine.getImConfig().getEventTracker();
        EngineStorage storage = engine.getStorage();
        // The member id is what gets handed to HistoryLoader as storageVer below.
        int storageVer = engine.getMember().getId();
        String lang = engine.getImConfig().getLanguageCode();

        String weNeedThis = engine.getImConfig().getDeviceId();

        // Uptime is used so the reported durations are not affected by wall-clock changes; this is
        // the start of all four durations.
        long tFullStart = SystemClock.uptimeMillis();

        // грузим пачку событий
        LongPollHistoryCommand cmd = new LongPollHistoryCommand.Builder()
                .setPts(ts)
                .setDefaultEventsLimit(1000)
                .setDefaultMsgLimit(200)
                .setDeviceId(weNeedThis)
                .setLang(lang)
                .setExtended(false)
                .build();
        // Blocking network call; if it throws, nothing has been written to storage yet.
        LongPollHistoryCommand.LongPollResponse history = cmd.execute(exec);

        long tLoadEnd = SystemClock.uptimeMillis();

        // Цепочка для применения к БД
        List<LongPollEventHandler> storageHandlers = new ArrayList<>();
        LongPollDeleteSink deleteSink = new LongPollDeleteSink();
        LongPollInfo info = new LongPollInfo();
        LongPollSink sink = new LongPollSink();
        // Messages and profiles that came with the response seed the shared info, so the loading
        // loop only has to fetch what is still absent.
        for (Msg msg : history.getMessages().values()) {
            info.getMessages().put(msg.getVkId(), msg);
        }
        SparseArrayExtensions.putAll(info.getUsers(), history.getProfiles());

        // Reported to analytics: true when the individual events were not replayed and a version
        // bump was queued instead.
        boolean applySpaces = false;
        // Events are replayed one by one only when the server included the history and sync is
        // enabled in the config.
        if (history.getHistoryIncluded() && engine.getImConfig().isSyncEnabled()) {
            // Добавляем в цепочку все события лонгпула
            for (LpEvent event : history.getHistory()) {
                LongPollEventHandler eventHandler = LongPollEventMapper.create(engine, event);
                storageHandlers.add(eventHandler);
            }
        } else {
            storageHandlers.add(new SystemVersionBumpAction(engine));
            applySpaces = true;
        }

        // These actions are appended after any event handlers, so they run after them in every
        // pass.
        storageHandlers.add(new DialogCounterAction(engine, history.getUnreadDialogs()));
        storageHandlers.add(new OnlineResetAction(engine));
        storageHandlers.add(new StorageResetAction(engine));
        // обслуживание push
        storageHandlers.add(new PushSettingsAction(engine));
        storageHandlers.add(new DialogPushSettingsAction(engine, history.getPushSettings()));

        // Догружаем недостающие данные, пока обработчикам чего-то не хватает
        while (true) {
            // Cleared before each pass so that isFinished reflects only what this pass still asks
            // for.
            deleteSink.reset();

            for (LongPollEventHandler eventHandler : storageHandlers) {
                eventHandler.dispatch(info, deleteSink);
            }

            // The loop ends only after a full pass in which no handler requested more data.
            if (deleteSink.isFinished()) {
                break;
            }

            LongPollInfo tmpInfo = info;

            // загрузка недостающих данных
            HistoryLoader loader = new HistoryLoader(deleteSink, storageVer, lang, false, tmpInfo);
            // The loader writes into info, the same object as tmpInfo, so the next pass sees the
            // newly loaded data.
            loader.load(exec);
        }

        long tHisoryMissedEnd = SystemClock.uptimeMillis();

        Transaction tx = storage.getTransactionHandler();
        // If any handler throws, markSuccessful is skipped and the finally block ends the
        // transaction without marking it successful.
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

        // Third pass, after the commit: each handler reports its changes into the sink, and
        // buildEvents turns them into engine events.
        for (LongPollEventHandler h : storageHandlers) {
            h.dispatch(sink);
        }
        List<EngineEvent> changedEvents = sink.buildEvents(engine, tag);

        // Сброс статусов онлайна пользователей
        engine.dispatch(this, new OnUserAllOfflineEvent(tag));
        // Отправляем нотификации о событиях
        if (sink.hasContentChanged()) {
            // When the sink reports that content changed, one broad ContentChangedEvent is sent
            // instead of the individual events.
            engine.dispatch(this, new ContentChangedEvent(tag));
        } else {
            engine.dispatchAll(this, changedEvents);
        }

        // Если был массаив событий/элементов истории - отправляем сигнал
        if (!history.getHistory().isEmpty()) {
            engine.dispatch(this, new OnBatchUpdateEvent(history.getHistory(), changedEvents));
        }

        // Example: start 1000, load end 1400, missing-data end 1550, now 1700 gives request 400,
        // missed 150, storage 150 and full 700 ms; storage also covers event dispatch.
        analytics.trackEvent(Event.builder().name("CRUCIAL.IM.LONG_POLL")
                .addParam("apply_spaces", applySpaces)
                .addParam("full_duration", SystemClock.uptimeMillis() - tFullStart)
                .addParam("request_duration", tLoadEnd - tFullStart)
                .addParam("missed_duration", tHisoryMissedEnd - tLoadEnd)
                .addParam("storage_duration", SystemClock.uptimeMillis() - tHisoryMissedEnd)
                .build());

        // Returns the response's ts, pts, server and key for the next poll.
        return new LongPollInfo2(history.getTs(), history.getPts(), history.getServer(), history.getKey());
    }
}
