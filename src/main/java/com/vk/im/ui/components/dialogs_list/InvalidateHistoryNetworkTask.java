/*
 * Refreshes the dialogs history over the network and then has the presenter reload the same page.
 * execute runs a history-refresh command built from the params' since, limit and dialog ids plus
 * the static presenter tag. It keeps the subscription so that onFinish can dispose of it. The
 * command's value is dropped. After success, onResult calls loadDialogsPage with the same since
 * and limit and passes this task along, so the list is read again once the refresh is done.
 */
package com.vk.im.ui.components.dialogs_list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.im.engine.ImEngine;
import com.vk.im.engine.commands.dialogs.DialogsHistoryRefreshCmd;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;
import com.vk.im.ui.components.common.ErrorReporter;
import com.vk.im.ui.components.dialogs_list.adapter.DialogsListView;
import com.vk.im.ui.utils.ui_queue_task.LightTask;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;

// Обновление истории диалогов через сеть
class InvalidateHistoryNetworkTask extends LightTask {
    private static final Logger logger = LogManager.getLogger(InvalidateHistoryNetworkTask.class);

    @NonNull
    private final DialogsListPresenter presenter;
    @Nullable
    private Disposable disposable;
    private final DialogsListParams args;

    public InvalidateHistoryNetworkTask(@NonNull DialogsListPresenter presenter,
            @NonNull DialogsListParams listParams) {
        this.presenter = presenter;
        this.args = listParams;
    }

    @Override
    protected void execute() {
        ImEngine engine = presenter.getEngine();
        Object tag = DialogsListPresenter.getTag();
        disposable = engine.executeRx(this, new DialogsHistoryRefreshCmd(
                args.getSince(),
                args.getLimit(),
                args.getDialogIds(),
                tag
        )).subscribe(new BiConsumer<Object, Throwable>() {
            @Override
            public void accept(Object o, Throwable throwable) throws Exception {
                if (throwable == null) {
                    // Only success matters, so null is delivered and onResult never reads it.
                    deliverResult(null);
                } else {
                    deliverError(throwable);
                }
            }
        });
    }

    @Override
    protected void onFinish() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    protected void onResult(Object res) {
        presenter.loadDialogsPage(this, args.getSince(), args.getLimit(), true);
    }

    @Override
    protected void onError(Throwable err) {
        // Failures are always logged, but they reach ErrorReporter only while a view is attached.
        logger.error(err);
        DialogsListView vc = presenter.getView();
        if (vc != null) {
            ErrorReporter.report(err);
        }
    }

    @Override
    public String toString() {
        String template = "TaskInvalidateHistoryViaNetwork{"
                + "args=%s"
                + "}";
        return String.format(template, args);
    }
}
