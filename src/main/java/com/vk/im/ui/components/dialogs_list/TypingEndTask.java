/*
 * Removes a member from a dialog's typing list when that member stops typing. execute delivers
 * null at once, so the work happens in onResult on the presenter's membersByDialog map. The view
 * is updated only when something was actually removed.
 */
package com.vk.im.ui.components.dialogs_list;

import android.support.annotation.NonNull;

import com.vk.im.engine.models.Member;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;
import com.vk.im.ui.components.common.ErrorReporter;
import com.vk.im.ui.components.dialogs_list.adapter.DialogsListView;
import com.vk.im.ui.utils.ui_queue_task.LightTask;

import java.util.List;
import java.util.Map;

// Пришло сообщение о том, что кто-то перестал печатать
class TypingEndTask extends LightTask {
    private static final Logger logger = LogManager.getLogger(TypingEndTask.class);

    @NonNull
    private final DialogsListPresenter presenter;
    private final int dialogId;
    @NonNull
    private final Member member;

    public TypingEndTask(@NonNull DialogsListPresenter presenter, int dialogId,
                         @NonNull Member who) {
        this.presenter = presenter;
        this.dialogId = dialogId;
        this.member = who;
    }

    @Override
    protected void execute() {
        deliverResult(null);
    }

    @Override
    protected void onResult(Object result) {
        Map<Integer, List<Member>> typing = presenter.getState().membersByDialog;
        DialogsListView vc = presenter.getView();

        boolean changed;
        if (typing.containsKey(dialogId)) {
            List<Member> typers = typing.get(dialogId);
            // remove returns false when the member was not in the list, which keeps changed false
            // and skips a redundant view update.
            changed = typers.remove(member);
            // A list left empty is dropped from the map. For example, with {5: [A]}, A stopping
            // gives changed true and removes dialog 5 altogether.
            if (typers.isEmpty()) {
                typing.remove(dialogId);
            }
        } else {
            changed = false;
        }

        if (vc != null) {
            if (changed) {
                vc.setTyping(typing);
            }
        }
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
        String template = "TaskInvalidateTypingEndFromEvent{"
                + "dialogId=%s"
                + ", member=%s"
                + "}";
        return String.format(template, dialogId, member);
    }
}
