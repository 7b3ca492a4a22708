/*
 * Declares the callbacks DialogsListView sends to its owner: row taps and menu requests,
 * scroll-edge and load-more signals, menu choices, and confirmations or cancellations of the
 * clear, leave and return flows. Each callback fires only while a listener is set.
 */
package com.vk.im.ui.components.dialogs_list.adapter;

import android.support.annotation.Nullable;

import com.vk.im.engine.models.Profiles;
import com.vk.im.engine.models.dialogs.Dialog;

public interface DialogsListener {
    void onClearAndLeaveConfirmed(Dialog dialog, boolean clearHistory);

    void onClearCancelled();

    void onClearHistoryConfirmed(Dialog dialog);

    void onCreateShortcut(Dialog dialog);

    void onDialogClicked(Dialog dialog, Profiles profiles);

    void onDialogMenuRequested(Dialog dialog);

    void onLoadMore(@Nullable Object reason);

    void onMessagesReceiveChanged(Dialog dialog, boolean enabled);

    void onNotificationsChanged(Dialog dialog, boolean enabled);

    void onProgressCancelled();

    void onReturnToChannel(Dialog dialog);

    void onScrolledToEnd();

    void onScrolledToStart();
}
