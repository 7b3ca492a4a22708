/*
 * Loads the first page of dialogs, falling back to the network when the cache yields an empty
 * list. On the shared IO executor, execute reads the current member and fetches a cache page,
 * timing that step. If needed, it fetches a network page sized by the engine's preload limit,
 * which is timed separately. It then formats latest-message text and reads the typing members into
 * an InitResult. onResult replaces the state's contents with that result, switches off further
 * paging, shows the list and typing indicators, and lets the presenter apply queued updates.
 */
package com.vk.im.ui.components.dialogs_list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.vk.core.extensions.SparseArrayExtKt;
import com.vk.im.engine.ImEngine;
import com.vk.im.engine.commands.TypingCmds;
import com.vk.im.engine.commands.dialogs.DialogsHistoryExtGetCmd;
import com.vk.im.engine.concurrent.ImExecutors;
import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.Peer;
import com.vk.im.engine.models.ProfilesInfo;
import com.vk.im.engine.models.Source;
import com.vk.im.engine.models.dialogs.DialogsHistory;
import com.vk.im.engine.models.dialogs.DialogsHistoryExt;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;
import com.vk.im.ui.analytics.DialogsInitTimer;
import com.vk.im.ui.components.common.ErrorReporter;
import com.vk.im.ui.components.dialogs_list.adapter.DialogsListView;
import com.vk.im.ui.components.dialogs_list.formatters.DialogsTextFormatter;
import com.vk.im.ui.utils.ui_queue_task.LightTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

// Загрузка первой страницы диалогов из БД
class LoadInitTask extends LightTask {
    private static final Logger logger = LogManager.getLogger(LoadInitTask.class);
    /**
     * Gathers everything the background step collects into one object, so presenter state is
     * touched only in onResult.
     */
    static final class InitResult {
        public Member member;
        public DialogsHistory history;
        public ProfilesInfo info;
        public SparseArray<CharSequence> titles;
        public Map<Integer, List<Member>> members;
    }

    @NonNull
    private final DialogsListPresenter presenter;
    private final int dialogId;
    @Nullable
    private Future<?> future;

    public LoadInitTask(@NonNull DialogsListPresenter presenter, int dialogId) {
        this.presenter = presenter;
        this.dialogId = dialogId;
        this.future = null;
    }

    @Override
    protected void execute() {
        final ImEngine engine = presenter.getEngine();
        final int id = dialogId;
        // Read before submitting. The tag travels with the network command as extra data.
        final Object tag = DialogsListPresenter.getTag();
        future = ImExecutors.INSTANCE.getIo().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Member currentMember = engine.getMember();
                    DialogsInitTimer timer = DialogsInitTimer.INSTANCE;
                    // The cache load is timed from here to reportCacheLoadDuration. The network
                    // fallback has its own start and duration marks.
                    timer.markCacheLoadStart();
                    DialogsHistoryExtGetCmd cmd = new DialogsHistoryExtGetCmd.Builder()
                            .setSince(Peer.empty())
                            .setLimit(id)
                            .setSource(Source.CACHE)
                            .build();
                    DialogsHistoryExt response = engine.executeBlocking(LoadInitTask.this, cmd);
                    DialogsHistory history = response.getHistory();
                    ProfilesInfo info = response.getMembers();
                    timer.reportCacheLoadDuration();

                    // The network is used only when the list is empty and hasHistoryBefore is
                    // true. An empty list with the flag false, or any non-empty cache page, is
                    // kept as it is. For example, an empty cache with the flag set triggers a
                    // network fetch, while a cache page with two dialogs is shown directly.
                    if (history.list.isEmpty() && history.hasHistoryBefore) {
                        // в кеше нет ни одного диалога
                        timer.markActualLoadStart();
                        DialogsHistoryExtGetCmd networkCmd = new DialogsHistoryExtGetCmd.Builder()
                                .setSince(Peer.empty())
                                .setLimit(engine.getConfig().getDialogsHistoryPreloadLimit())
                                .setSource(Source.NETWORK)
                                .setAwaitNetwork(true)
                                .setExtraData(tag)
                                .build();
                        DialogsHistoryExt networkResponse = engine.executeBlocking(LoadInitTask.this, networkCmd);
                        // The network response fully replaces the cache response, both its history
                        // and its profiles.
                        history = networkResponse.getHistory();
                        info = networkResponse.getMembers();
                        timer.reportActualLoadDuration();
                    }

                    InitResult result = new InitResult();
                    result.member = currentMember;
                    result.history = history;
                    result.info = info;
                    result.titles = DialogsTextFormatter.INSTANCE.format(history.latestMsg);
                    // The typing command's result is cast through a raw Map to the member lists
                    // keyed by dialog id that InitResult holds.
                    result.members = (Map) engine.executeBlocking(LoadInitTask.this, new TypingCmds.GetTypingMembersCmd());
                    deliverResult(result);
                } catch (Exception e) {
                    deliverError(e);
                }
            }
        });
    }

    @Override
    protected void onFinish() {
        if (future != null) {
            future.cancel(true);
        }
    }

    @Override
    protected void onResult(Object res) {
        InitResult result = (InitResult) res;
        DialogsListState state = presenter.getState();
        DialogsListView vc = presenter.getView();

        state.currentMember = result.member;
        state.history.copyFrom(result.history);
        state.dialogsCache.assignAll(result.info);
        // membersByDialog and drafts are cleared before they are refilled, so no entries from an
        // earlier load remain.
        state.membersByDialog.clear();
        state.membersByDialog.putAll(result.members);

        state.drafts.clear();
        SparseArrayExtKt.putAll(state.drafts, result.titles);

        {
            // After this initial load, both paging flags are false and appending is reset.
            state.canLoadMore = false;
            state.hasMore = false;

            state.appending = false;
        }

        if (vc != null) {
            vc.applyState(this, state.toViewModel());
            // Typing indicators are pushed to the view after applyState, from the map that was
            // just refilled.
            vc.setTyping(state.membersByDialog);
        }

        presenter.applyPendingUpdates(this);
    }

    @Override
    protected void onError(Throwable err) {
        logger.error(err);
        DialogsListView vc = presenter.getView();
        if (vc != null) {
            ErrorReporter.report(err);
        }
    }

    @Override
    public String toString() {
        return "TaskLoadInit{} " + super.toString();
    }
}
