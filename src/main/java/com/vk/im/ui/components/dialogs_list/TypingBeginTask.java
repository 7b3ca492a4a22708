/*
 * Records that a member started typing in a dialog and updates the view's typing indicators.
 * execute does no work and delivers null at once, so the whole change happens in onResult against
 * the presenter's membersByDialog map. The view is told only when the map actually changed. If the
 * dialogs cache does not know the member, the presenter is asked to load that member's info.
 */
package com.vk.im.ui.components.dialogs_list;

import android.support.annotation.NonNull;

import com.vk.im.engine.models.Member;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;
import com.vk.im.ui.components.common.ErrorReporter;
import com.vk.im.ui.components.dialogs_list.adapter.DialogsListView;
import com.vk.im.ui.utils.ui_queue_task.LightTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Пришло сообщение о том, что кто-то стал печатать
class TypingBeginTask extends LightTask {
    private static final Logger logger = LogManager.getLogger(TypingBeginTask.class);

    @NonNull
    private final DialogsListPresenter presenter;
    private final int dialogId;
    @NonNull
    private final Member member;

    public TypingBeginTask(@NonNull DialogsListPresenter presenter, int dialogId,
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
        DialogsListState state = presenter.getState();
        Map<Integer, List<Member>> typing = state.membersByDialog;
        DialogsListView vc = presenter.getView();

        boolean changed;
        // An unknown dialog gets a new list holding just this member, and an existing list gains
        // the member only if it is not already present. For example, with {5: [A]}, A typing in 5
        // changes nothing, B in 5 gives [A, B], and A in 7 adds 7: [A].
        if (typing.containsKey(dialogId)) {
            List<Member> typers = typing.get(dialogId);
            if (!typers.contains(member)) {
                typers.add(member);
                changed = true;
            } else {
                changed = false;
            }
        } else {
            List<Member> typers = new ArrayList<>();
            typers.add(member);
            typing.put(dialogId, typers);
            changed = true;
        }

        if (vc != null) {
            if (changed) {
                vc.setTyping(typing);
            }
        }

        // The member's profile is loaded only when the list does not know it yet.
        if(!state.dialogsCache.containsMember(member)){
            presenter.loadMemberInfo(member);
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
        String template = "TaskInvalidateTypingBeginViaEvent{"
                + "dialogId=%s"
                + ", member=%s"
                + "}";
        return String.format(template, dialogId, member);
    }
}
