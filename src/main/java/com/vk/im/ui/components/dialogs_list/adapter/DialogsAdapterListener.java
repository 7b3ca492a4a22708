package com.vk.im.ui.components.dialogs_list.adapter;

/**
 * Hands row taps and long taps of the dialogs adapter to the list view, by dialog id.
 */
final class DialogsAdapterListener implements DialogListener {
    private final DialogsListView view;

    DialogsAdapterListener(DialogsListView view) {
        this.view = view;
    }

    @Override
    public void onDialogClicked(Long dialogId) {
        view.onDialogClicked(dialogId);
    }

    @Override
    public void onDialogMenuRequested(Long dialogId) {
        view.onDialogMenuRequested(dialogId);
    }
}
