/*
 * Reloads the whole dialogs list from the local cache and replaces the list state with it. execute
 * computes the limit on the calling thread. On the IO executor it then reads the member, the
 * cached history from the start, drafts formatted from the latest messages, profiles and typing
 * members into a CacheSnapshot. onResult copies the snapshot into DialogsListState, refreshes the
 * view if there is one and unbinds the task from the presenter, and onFinish cancels the
 * background work.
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
import com.vk.im.engine.models.dialogs.DialogsHistory;
import com.vk.im.engine.models.dialogs.DialogsHistoryExt;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;
import com.vk.im.ui.components.common.ErrorReporter;
import com.vk.im.ui.components.dialogs_list.adapter.DialogsListView;
import com.vk.im.ui.components.dialogs_list.formatters.DialogsTextFormatter;
import com.vk.im.ui.utils.ui_queue_task.LightTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Задача для загрузки всех данных из кеша
 */
class InvalidateAllViaCacheTask extends LightTask {

    /**
     * DTO с собранными данными из разных источников
     */
    static final class CacheSnapshot {

        public com.vk.im.engine.models.Member member;
        public DialogsHistory history;
        public ProfilesInfo dialogsState;
        public SparseArray<CharSequence> drafts;

        /**
         * Typing members keyed by dialog id, filled from the typing command result.
         */
        public Map<Integer, List<com.vk.im.engine.models.Member>> membersByDialog;

    }

    private static final Logger logger = LogManager.getLogger(InvalidateAllViaCacheTask.class);

    @NonNull private final DialogsListPresenter presenter;

    @Nullable private Future<?> pending;

    public InvalidateAllViaCacheTask(@NonNull DialogsListPresenter presenter) {
        this.presenter = presenter;
        this.pending = null;
    }

    @Override
    protected final void execute() {
        final ImEngine engine = presenter.getEngine();
        final int pageSize = presenter.getPageSize();
        // Reads the state before leaving the UI thread, so the reload covers at least every dialog
        // already shown. Example: 45 loaded with pageSize 20 gives 45, and an empty list gives 20.
        final int limit = Math.max(presenter.getState().history.list.size(), pageSize);
        pending = ImExecutors.INSTANCE.getIo().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final Member member = engine.getMember();
                    final com.vk.im.engine.models.Peer since = com.vk.im.engine.models.Peer.start();
                    final DialogsHistoryExt ext = engine.executeBlocking(InvalidateAllViaCacheTask.this, new DialogsHistoryExtGetCmd.Builder()
                            .setSince(since)
                            .setLimit(limit)
                            .setSource(com.vk.im.engine.models.Source.CACHE)
                            .build());

                    final CacheSnapshot snapshot = new CacheSnapshot();
                    snapshot.member = member;
                    snapshot.history = ext.getHistory();
                    // Drafts are built from this snapshot's latestMsg, so they match the history
                    // read just above.
                    snapshot.drafts = DialogsTextFormatter.INSTANCE.format(snapshot.history.latestMsg);
                    snapshot.dialogsState = ext.getMembers();
                    // The result is cast to a raw Map; a result of another type throws
                    // ClassCastException here, which goes to deliverError like any other failure.
                    snapshot.membersByDialog = (Map) engine.executeBlocking(InvalidateAllViaCacheTask.this, new TypingCmds.GetTypingMembersCmd());
                    deliverResult(snapshot);
                } catch (Exception e) {
                    deliverError(e);
                }
            }
        });
    }

    @Override
    protected void onFinish() {
        if (pending != null) {
            // Interrupts the IO work if it is still running; pending is null if execute never ran.
            pending.cancel(true);
        }
    }

    @Override
    protected final void onError(Throwable error) {
        logger.error(error);
        final DialogsListView selfie = presenter.getView();
        if (selfie != null) {
            // Failures are always logged but passed to ErrorReporter only while a view is
            // attached.
            ErrorReporter.report(error);
        }
    }

    @Override
    protected final void onResult(Object result) {
        final CacheSnapshot snapshot = (CacheSnapshot) result;
        final DialogsListState state = presenter.getState();
        final DialogsListView selfie = presenter.getView();

        // Меняем стейт в вью
        state.currentMember = snapshot.member;
        // history and drafts are replaced in place, while dialogsCache is merged with the snapshot
        // rather than cleared first.
        state.history.copyFrom(snapshot.history);
        state.dialogsCache.merge(snapshot.dialogsState);
        // Clearing before putAll drops typing entries for dialogs that are absent from the
        // snapshot.
        state.membersByDialog.clear();
        state.membersByDialog.putAll(snapshot.membersByDialog);

        state.drafts.clear();
        SparseArrayExtKt.putAll(state.drafts, snapshot.drafts);

        // Применяем стейт
        if (selfie != null) {
            // The view gets the model first and the typing map second, both built from the state
            // just updated.
            selfie.applyState(this, state.toViewModel());
            selfie.setTyping(state.membersByDialog);
        }

        // The presenter unbinds this task whether or not a view was present.
        presenter.unbindView(this);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("TaskInvalidateAllViaCache{");
        sb.append("} ").append(super.toString());
        return sb.toString();
    }
}
