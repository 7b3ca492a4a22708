/*
 * Leaves a dialog over the network and, when asked, also clears its message history, running the
 * blocking engine commands on the IO executor. execute submits the work, and the background run
 * reports back through deliverResult or deliverError. onResult or onError then act on the
 * presenter and its view, and onFinish cancels the pending work with interruption.
 */
package com.vk.im.ui.components.dialogs_list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.im.engine.ImEngine;
import com.vk.im.engine.commands.dialogs.DialogsLeaveCmd;
import com.vk.im.engine.commands.messages.MsgHistoryClearCmd;
import com.vk.im.engine.concurrent.ImExecutors;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;
import com.vk.im.ui.components.common.ErrorReporter;
import com.vk.im.ui.components.dialogs_list.adapter.DialogsListView;
import com.vk.im.ui.utils.ui_queue_task.LightTask;

import java.util.concurrent.Future;

/**
 * Запрос на очистку и покидание беседы
 */
class ClearAndLeaveViaNetworkTask extends LightTask {

    private static final Logger logger = LogManager.getLogger(ClearAndLeaveViaNetworkTask.class);

    @NonNull
    private final DialogsListPresenter presenter;

    @Nullable
    private Future<?> pending;

    @NonNull
    private final int dialogId;
    /**
     * Replaced in the constructor by clearDialog; when true, history is cleared after the leave
     * command succeeds.
     */
    private boolean includeMessages = true;

    public ClearAndLeaveViaNetworkTask(@NonNull DialogsListPresenter presenter, boolean clearDialog, int dialogId) {
        this.presenter = presenter;
        this.pending = null;
        this.dialogId = dialogId;
        this.includeMessages = clearDialog;
    }

    @Override
    protected final void execute() {
        final ImEngine engine = presenter.getEngine();
        // The engine and tag are read before submitting, on the calling thread, and the same tag
        // goes with both commands.
        final Object tag = DialogsListPresenter.getTag();
        pending = ImExecutors.INSTANCE.getIo().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The leave command runs first; if it throws, the clear command is skipped and
                    // the exception goes to deliverError.
                    engine.executeBlocking(ClearAndLeaveViaNetworkTask.this, new DialogsLeaveCmd(dialogId, false, tag));

                    if(includeMessages) {
                        engine.executeBlocking(ClearAndLeaveViaNetworkTask.this, new MsgHistoryClearCmd(dialogId, false, tag));
                    }

                    deliverResult(null);
                } catch (Exception e) {
                    deliverError(e);
                }
            }
        });
    }

    @Override
    protected void onFinish() {
        if (pending != null) {
            // cancel(true) interrupts the IO thread if the blocking commands are still running;
            // pending is null if execute never ran.
            pending.cancel(true);
        }
    }

    @Override
    protected final void onError(Throwable error) {
        // Every failure is logged, but it is passed to ErrorReporter only while the presenter has
        // a view.
        logger.error(error);
        final DialogsListView selfie = presenter.getView();
        if (selfie != null) {
            selfie.checkNotDestroyed();
            ErrorReporter.report(error);
        }
    }

    @Override
    protected final void onResult(Object result) {
        final DialogsListView selfie = presenter.getView();
        if (selfie != null) {
            selfie.checkNotDestroyed();
        }

        presenter.bindView(this);
    }

    @Override
    public String toString() {
        // Output includes the dialog id followed by the base task's own text, for log lines.
        final StringBuilder sb = new StringBuilder();
        sb.append("TaskClearAndLeaveDialogViaNetwork{");
        sb.append("mDialogId=").append(dialogId);
        sb.append("} ").append(super.toString());
        return sb.toString();
    }
}
