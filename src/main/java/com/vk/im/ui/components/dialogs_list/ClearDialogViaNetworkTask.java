/*
 * Clears one dialog's message history over the network, running the blocking command on the IO
 * executor and reporting back through deliverResult or deliverError. onFinish can only cancel work
 * after execute has stored the Future. onError logs every failure and reports it only while the
 * presenter has a view. onResult hands the task to presenter.bindView.
 */
package com.vk.im.ui.components.dialogs_list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.im.engine.ImEngine;
import com.vk.im.engine.commands.messages.MsgHistoryClearCmd;
import com.vk.im.engine.concurrent.ImExecutors;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;
import com.vk.im.ui.components.common.ErrorReporter;
import com.vk.im.ui.components.dialogs_list.adapter.DialogsListView;
import com.vk.im.ui.utils.ui_queue_task.LightTask;

import java.util.concurrent.Future;

class ClearDialogViaNetworkTask extends LightTask {

    private static final Logger logger = LogManager.getLogger(ClearDialogViaNetworkTask.class);

    @NonNull private final DialogsListPresenter presenter;

    @NonNull private final int dialogId;

    @Nullable private Future<?> pending;

    public ClearDialogViaNetworkTask(@NonNull DialogsListPresenter presenter, @NonNull int dialogId) {
        this.presenter = presenter;
        this.dialogId = dialogId;
        this.pending = null;
    }

    @Override
    protected final void execute() {
        final ImEngine engine = presenter.getEngine();
        final Object tag = DialogsListPresenter.getTag();
        // The Future is kept so that onFinish can cancel the command while it is still blocking.
        pending = ImExecutors.INSTANCE.getIo().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // executeBlocking receives this task along with the command, which carries the
                    // dialog id and the presenter's tag.
                    engine.executeBlocking(ClearDialogViaNetworkTask.this, new MsgHistoryClearCmd(dialogId, false, tag));
                    deliverResult(null);
                } catch (Exception e) {
                    // Any exception thrown by the command becomes an error delivery instead of
                    // escaping the executor thread.
                    deliverError(e);
                }
            }
        });
    }

    @Override
    protected void onFinish() {
        if (pending != null) {
            // Interrupts the command if it is still in progress; pending stays null if execute
            // never ran.
            pending.cancel(true);
        }
    }

    @Override
    protected final void onError(Throwable error) {
        // Logged every time, but the view check and ErrorReporter run only when the presenter
        // still has a view.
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
        final StringBuilder sb = new StringBuilder();
        sb.append("TaskClearDialogViaNetwork{");
        sb.append("mDialogId=").append(dialogId);
        sb.append("} ").append(super.toString());
        return sb.toString();
    }
}
