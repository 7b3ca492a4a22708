/*
 * Forwards both DialogListener callbacks, with the same dialog id, to the DialogsListView given at
 * construction.
 */
package com.vk.im.ui.components.dialogs_list.adapter;

final class DialogsListViewListener implements DialogListener {
    private final DialogsListView view;

    public DialogsListViewListener(DialogsListView view) {
        this.view = view;
    }

    @Override
    public final void onDialogClicked(Long dialogId) {
        this.view.onDialogClicked(dialogId);
    }

    @Override
    public final void onDialogMenuRequested(Long dialogId) {
        this.view.onDialogMenuRequested(dialogId);
    }
}
