/*
 * Requests fresh profile data for a set of peer ids from the network and, on success, tells the
 * presenter those entities changed. execute runs a members-info command that waits for the network
 * and carries the static tag from DialogsListPresenter. It keeps the Rx subscription so that
 * onFinish can dispose of it. onResult turns the delivered Boolean into either an entity change or
 * nothing.
 */
package com.vk.im.ui.components.dialogs_list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.im.engine.ImEngine;
import com.vk.im.engine.commands.etc.MembersInfoGetArgs;
import com.vk.im.engine.commands.etc.MembersInfoGetCmd;
import com.vk.im.engine.models.PeerIds;
import com.vk.im.engine.models.Source;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;
import com.vk.im.ui.components.common.ErrorReporter;
import com.vk.im.ui.components.dialogs_list.adapter.DialogsListView;
import com.vk.im.ui.utils.ui_queue_task.LightTask;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;

// Запрос информации о диалогах/участниках
class InvalidateEntityNetworkTask extends LightTask {
    private static final Logger logger = LogManager.getLogger(InvalidateEntityNetworkTask.class);

    @NonNull
    private final DialogsListPresenter presenter;
    @NonNull
    private final PeerIds entity;
    @Nullable
    private Disposable disposable;

    public InvalidateEntityNetworkTask(@NonNull DialogsListPresenter presenter, @NonNull PeerIds entity) {
        this.presenter = presenter;
        this.entity = entity;
    }

    @Override
    protected void execute() {
        ImEngine engine = presenter.getEngine();
        Object tag = DialogsListPresenter.getTag();
        // With an empty id set no request is made and FALSE is delivered, so onResult raises no
        // change.
        if (!entity.isEmpty()) {
            MembersInfoGetArgs args = new MembersInfoGetArgs.Builder()
                    .mergeIds(entity)
                    .setSource(Source.NETWORK)
                    .setAwaitNetwork(true)
                    .setPayload(tag)
                    .build();
            // The emitted value is ignored; only success or failure matters. Success delivers
            // TRUE, which makes onResult build an EntityChange that is marked as coming from the
            // network and names this task as its cause.
            disposable = engine.executeRx(this, new MembersInfoGetCmd(args)).subscribe(new BiConsumer<Object, Throwable>() {
                @Override
                public void accept(Object o, Throwable throwable) throws Exception {
                    if (throwable == null) {
                        deliverResult(Boolean.TRUE);
                    } else {
                        deliverError(throwable);
                    }
                }
            });
        } else {
            deliverResult(Boolean.FALSE);
        }
    }

    @Override
    protected void onFinish() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    protected void onResult(Object result) {
        // The cast relies on execute delivering only Boolean values.
        boolean invalidateList = ((Boolean) result).equals(Boolean.TRUE);
        if (invalidateList) {
            DialogsListState.EntityChange change = new DialogsListState.EntityChange(entity);
            change.fromNetwork = true;
            change.cause = this;
            presenter.onEntityChanged(change);
        }
    }

    @Override
    protected void onError(Throwable err) {
        // The error is always logged, but it is passed to ErrorReporter only while the presenter
        // still has a view.
        logger.error(err);
        DialogsListView vc = presenter.getView();
        if (vc != null) {
            ErrorReporter.report(err);
        }
    }

    @Override
    public String toString() {
        String mask = "TaskInvalidateEntityViaNetwork{"
                + "mMembersIds=%s} %s";
        return String.format(mask, entity, super.toString());
    }
}
