/*
 * Turns dialog list UI events into presenter calls, with most callbacks forwarding straight to a
 * single presenter method. Clicks depend on the presenter's selection mode. OPEN opens the dialog
 * and CHOOSE reports the dialog with its profiles, while the actions menu appears only in OPEN
 * mode. In any other mode these two events do nothing.
 */
package com.vk.im.ui.components.dialogs_list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.im.engine.models.Profiles;
import com.vk.im.engine.models.dialogs.Dialog;
import com.vk.im.ui.components.dialogs_list.adapter.DialogsListener;

/**
 * Обработка событий VC диалогов
 */
final class DialogsListClickHandler implements DialogsListener {

    @NonNull
    private final DialogsListPresenter view;

    public DialogsListClickHandler(@NonNull DialogsListPresenter view) {
        this.view = view;
    }

    @Override
    public void onDialogClicked(Dialog dialog, Profiles profiles) {
        // The mode is read on every click, so a mode change takes effect on the next event without
        // rebuilding this handler.
        switch (view.getSelectionMode()) {
            case OPEN: {
                view.openDialog(dialog);
                break;
            }

            case CHOOSE: {
                view.notifyDialogState(dialog, profiles);
                break;
            }
        }
    }

    @Override
    public void onDialogMenuRequested(Dialog dialog) {
        switch (view.getSelectionMode()) {
            case OPEN: {
                view.showDialogActions(dialog);
                break;
            }
        }
    }

    @Override
    public void onCreateShortcut(Dialog dialog) {
        view.onDialogOpened(dialog);
    }

    @Override
    public void onNotificationsChanged(Dialog dialog, boolean on) {
        view.setNotificationSound(dialog, on);
    }

    @Override
    public void onMessagesReceiveChanged(Dialog dialog, boolean on) {
        view.setPinned(dialog, on);
    }

    @Override
    public void onClearHistoryConfirmed(Dialog dialog) {
        view.onDialogUpdated(dialog);
    }

    @Override
    public void onClearCancelled() {
        // Cancelling the clear prompt cancels the presenter's load tasks, while cancelling
        // progress below cancels its update tasks.
        view.cancelLoadTasks();
    }

    @Override
    public void onClearAndLeaveConfirmed(Dialog dialog, boolean supportsPinned) {
        view.onDialogFlagChanged(dialog, supportsPinned);
    }

    @Override
    public void onProgressCancelled() {
        view.cancelUpdateTasks();
    }

    @Override
    public void onReturnToChannel(Dialog dialog) {
        view.onDialogRemoved(dialog);
    }

    @Override
    public void onLoadMore(@Nullable Object tag) {
       // The tag is passed through unchanged and may be null.
       view.loadHistoryBefore(tag);
    }

    @Override
    public void onScrolledToStart() {
        view.onListStart();
    }

    @Override
    public void onScrolledToEnd() {
        view.onListEnd();
    }
}
