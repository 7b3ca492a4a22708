/*
 * Sends a ReturnCmd for one dialog id through a blocking engine call on the IO executor, then
 * rebinds the presenter's view. On success onResult checks an attached view with checkNotDestroyed
 * and calls presenter.bindView(this). On failure onError logs the error, and if a view is attached
 * it checks the view and reports the error. onFinish cancels the pending future.
 */
package com.vk.im.ui.components.dialogs_list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.im.engine.ImEngine;
import com.vk.im.engine.commands.dialogs.ReturnCmd;
import com.vk.im.engine.concurrent.ImExecutors;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;
import com.vk.im.ui.components.common.ErrorReporter;
import com.vk.im.ui.components.dialogs_list.adapter.DialogsListView;
import com.vk.im.ui.utils.ui_queue_task.LightTask;

import java.util.concurrent.Future;

class TaskReturnToDialogViaNetwork extends LightTask {

    private static final Logger LOG = LogManager.getLogger(TaskReturnToDialogViaNetwork.class);

    @NonNull
    private final DialogsListPresenter presenter;

    @NonNull
    private final int dialogId;

    @Nullable
    private Future<?> future;

    public TaskReturnToDialogViaNetwork(@NonNull DialogsListPresenter presenter, @NonNull int dialogId) {
        this.presenter = presenter;
        this.dialogId = dialogId;

        // The future stays null until execute runs; onFinish tests for that.
        future = null;
    }

    @Override
    protected final void execute() {
        final ImEngine engine = presenter.getEngine();
        final Object tag = DialogsListPresenter.getTag();
        future = ImExecutors.INSTANCE.getIo().submit(new Runnable() {
            @Override
            public final void run() {
                try {
                    // The command gets the dialog id, false and the presenter's tag. Its return
                    // value is discarded, and success is signalled with a null result.
                    engine.executeBlocking(TaskReturnToDialogViaNetwork.this, new ReturnCmd(dialogId, false, tag));
                    deliverResult(null);
                }
                catch (final Exception e) {
                    deliverError(e);
                }
            }
        });
    }

    @Override
    protected final void onFinish() {
        if (future != null) {
            // cancel(true) interrupts the worker if the blocking call is still running.
            future.cancel(true);
        }
    }

    @Override
    protected final void onResult(@Nullable final Object result) {
        {
            // The scoped block keeps this view variable out of the rest of the method.
            final DialogsListView view = presenter.getView();
            if (view != null) {
                view.checkNotDestroyed();
            }
        }

        // bindView is called even when no view is attached.
        presenter.bindView(this);
    }

    @Override
    protected final void onError(@NonNull final Throwable error) {
        LOG.error(error);
        final DialogsListView view = presenter.getView();
        if (view != null) {
            view.checkNotDestroyed();
            // The view is checked before the error is reported, and nothing is reported when no
            // view is attached.
            ErrorReporter.report(error);
        }
    }

    @Override
    public String toString() {
        return "TaskReturnToDialogViaNetwork{" +
                "mDialogId=" + dialogId +
                "} " + super.toString();
    }
}
