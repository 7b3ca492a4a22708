/*
 * Callbacks the adapter fires with the item id of a clicked or long-pressed dialog row.
 */
package com.vk.im.ui.components.dialogs_list.adapter;

interface DialogListener {
    void onDialogClicked(Long l);

    void onDialogMenuRequested(Long l);
}
