/*
 * Negative-button handler for PlaylistView's remove-track confirmation dialog; it only dismisses
 * the dialog, so no track is removed.
 */
package com.vk.music.view;

import android.content.DialogInterface;

final class CancelRemoveListener implements DialogInterface.OnClickListener {
    final PlaylistView.Listener listener;

    CancelRemoveListener(PlaylistView.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
