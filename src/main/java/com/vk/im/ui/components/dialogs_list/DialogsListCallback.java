package com.vk.im.ui.components.dialogs_list;

import com.vk.im.engine.models.Profiles;
import com.vk.im.engine.models.dialogs.Dialog;

public interface DialogsListCallback {

    void showEmptyState();

    void setLoading(boolean show);

    void onListCleared();

    void onDialogRemoved(Dialog dialog);

    void onDialogSelected(Dialog dialog, Profiles profiles);

    /** The user asked for a home-screen shortcut to the dialog. */
    void onDialogOpen(Dialog dialog);

    void onScrolledToStart();

    void onScrolledToEnd();

}
