/*
 * Requests the next page of dialogs from the server with DialogsHistoryRefreshCmd through the
 * engine's Rx API, then rebuilds the list from the since peer. The command's result value is
 * ignored: success only triggers deliverResult(null). onResult then clears hasMore and appending
 * and asks the presenter to load history from since. onFinish disposes the subscription, and
 * errors are logged and reported only while a view is attached.
 */
package com.vk.im.ui.components.dialogs_list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.im.engine.ImEngine;
import com.vk.im.engine.commands.dialogs.DialogsHistoryRefreshCmd;
import com.vk.im.engine.models.Peer;
import com.vk.im.engine.utils.collection.IntCollections;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;
import com.vk.im.ui.components.common.ErrorReporter;
import com.vk.im.ui.utils.ui_queue_task.LightTask;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;

class TaskLoadMoreViaNetwork extends LightTask {

    private static final Logger LOG = LogManager.getLogger(TaskLoadMoreViaNetwork.class);

    @NonNull
    private final DialogsListPresenter presenter;

    @NonNull
    private final Peer since;
    /**
     * Page size, passed unchanged to the refresh command.
     */
    private final int limit;

    @Nullable
    private Disposable disposable;

    public TaskLoadMoreViaNetwork(@NonNull DialogsListPresenter presenter, @NonNull Peer since, int limit) {
        this.presenter = presenter;
        this.since = since;
        this.limit = limit;
    }

    @Override
    protected final void execute() {
        final ImEngine engine = presenter.getEngine();
        // The presenter's shared tag is attached to the command.
        final Object tag = DialogsListPresenter.getTag();
        // The command receives an empty int set as its third argument, next to since and limit.
        disposable = engine.executeRx(this,
                new DialogsHistoryRefreshCmd(since, limit, IntCollections.getEmptySet(), tag))
                .subscribe(new BiConsumer<Object, Throwable>() {
                    @Override
                    public final void accept(Object value, Throwable error) throws Exception {
                        // A null error marks success; the value itself is never read.
                        if (error == null) {
                            deliverResult(null);
                        } else {
                            deliverError(error);
                        }
                    }
                });
    }

    @Override
    protected final void onFinish() {
        if (disposable != null) {
            // Disposing stops the subscription, so the callback cannot deliver after the task has
            // finished.
            disposable.dispose();
        }
    }

    @Override
    protected final void onResult(@Nullable final Object result) {
        final DialogsListState state = presenter.getState();

        // Both flags are cleared before loadHistoryFrom, which receives this task and the same
        // since peer.
        state.hasMore = false;
        state.appending = false;
        presenter.loadHistoryFrom(this, since);
    }

    @Override
    protected final void onError(@NonNull final Throwable error) {
        LOG.error(error);
        if (presenter.getView() != null) {
            ErrorReporter.report(error);
        }
    }

    @Override
    public String toString() {
        return "TaskLoadMoreViaNetwork{" +
                "mSince=" + since +
                ", mLimit=" + limit +
                "} " + super.toString();
    }
}
