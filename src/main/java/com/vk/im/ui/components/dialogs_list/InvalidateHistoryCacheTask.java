/*
 * Rebuilds part of the dialogs history from the local cache and merges it into the presenter's
 * state. On the shared IO executor, execute loads up to limit dialogs from the cache starting at
 * sinceWeight and merges them into a history built from the current one. It then formats
 * latest-message text and packs everything into a HistoryResult. The Future is kept so that
 * onFinish can cancel the job. onResult writes the result into the state, redraws the view without
 * losing its scroll position, and lets the presenter apply updates that were queued in the
 * meantime.
 */
package com.vk.im.ui.components.dialogs_list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.vk.core.extensions.SparseArrayExtKt;
import com.vk.im.engine.ImEngine;
import com.vk.im.engine.commands.dialogs.DialogsHistoryExtGetCmd;
import com.vk.im.engine.concurrent.ImExecutors;
import com.vk.im.engine.models.Peer;
import com.vk.im.engine.models.ProfilesInfo;
import com.vk.im.engine.models.Source;
import com.vk.im.engine.models.dialogs.DialogsHistory;
import com.vk.im.engine.models.dialogs.DialogsHistoryExt;
import com.vk.im.engine.utils.DialogsHistoryMerger;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;
import com.vk.im.ui.components.common.ErrorReporter;
import com.vk.im.ui.components.dialogs_list.adapter.DialogsListView;
import com.vk.im.ui.components.dialogs_list.formatters.DialogsTextFormatter;
import com.vk.im.ui.components.dialogs_list.vc_models.ScrollParams;
import com.vk.im.ui.utils.ui_queue_task.LightTask;

import java.util.concurrent.Future;

// Запрос истории диалогов с последней версией информации из кеша
class InvalidateHistoryCacheTask extends LightTask {
    private static final Logger logger = LogManager.getLogger(InvalidateHistoryCacheTask.class);
    /**
     * Carries the background result to onResult: the merged history, latest-message text keyed by
     * int, and the profiles returned with the cache page.
     */
    static final class HistoryResult {
        public DialogsHistory history;
        public SparseArray<CharSequence> latestText;
        public ProfilesInfo info;
    }

    @NonNull
    private final DialogsListPresenter presenter;
    @NonNull
    private final Peer sinceWeight;
    private final int limit;
    /**
     * When true, onResult also clears the appending and invalidated flags and turns the loading
     * indicator off.
     */
    private final boolean isFromUpdate;
    @Nullable
    private Future<?> future;

    public InvalidateHistoryCacheTask(@NonNull DialogsListPresenter presenter,
            @NonNull Peer sinceWeight, int limit, boolean isFromUpdate) {
        this.presenter = presenter;
        this.sinceWeight = sinceWeight;
        this.limit = limit;
        this.isFromUpdate = isFromUpdate;
        this.future = null;
    }

    @Override
    protected void execute() {
        final ImEngine engine = presenter.getEngine();
        final DialogsListState state = presenter.getState();
        future = ImExecutors.INSTANCE.getIo().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The merge starts from a new DialogsHistory built from state.history rather
                    // than from state.history itself. The state is written only later, in
                    // onResult.
                    DialogsHistory cloneHist = new DialogsHistory(state.history);

                    DialogsHistoryExtGetCmd cmd = new DialogsHistoryExtGetCmd.Builder()
                            .setSince(sinceWeight)
                            .setLimit(limit)
                            .setSource(Source.CACHE)
                            .build();
                    DialogsHistoryExt mergeWith = engine.executeBlocking(InvalidateHistoryCacheTask.this, cmd);
                    DialogsHistory newHist = DialogsHistoryMerger.INSTANCE.merge(cloneHist, mergeWith.getHistory(), sinceWeight);

                    HistoryResult result = new HistoryResult();
                    result.history = newHist;
                    result.latestText = DialogsTextFormatter.INSTANCE.format(newHist.latestMsg);
                    result.info = mergeWith.getMembers();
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
        HistoryResult result = (HistoryResult) res;
        DialogsListState state = presenter.getState();
        DialogsListView vc = presenter.getView();

        // The scroll position is captured before the state changes so that it can be restored
        // after applyState redraws the list.
        ScrollParams scrollParams = null;
        if (vc != null) {
            scrollParams = vc.getScrollParams();
        }

        // Unlike LoadInitTask, drafts and dialogsCache are not cleared first. New text and
        // profiles are put into or merged with what is already there.
        SparseArrayExtKt.putAll(state.drafts, result.latestText);
        state.history.copyFrom(result.history);
        state.dialogsCache.merge(result.info);

        if (isFromUpdate) {
            state.appending = false;
            state.invalidated = false;
            presenter.notifyLoading(false);
        }

        if (vc != null) {
            vc.applyState(this, state.toViewModel());

            if (scrollParams != null) {
                vc.restoreScrollParams(scrollParams);
            }
        }

        // This comes last, so queued updates are applied on top of the state that already holds
        // the merged page.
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
        String template = "TaskInvalidateHistoryViaCache{"
                + "mSinceWeight=%s"
                + ", mLimit=%s"
                + ", mIsFromUpdate=%s}";
        return String.format(template, sinceWeight, limit, isFromUpdate);
    }
}
