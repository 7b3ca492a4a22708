/*
 * Opens AttachMusicActivity when the attach-music footer button is tapped, starting it through the
 * owning PlaylistView's LifecycleHandler.
 */
package com.vk.music.view;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.vk.music.attach.AttachMusicActivity;

final class AttachMusicClickListener implements View.OnClickListener {
    @NonNull
    final AttachMusicFooterHolder holder;

    AttachMusicClickListener(@NonNull AttachMusicFooterHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        PlaylistView.Listener listener = holder.playlistView.listener;
        PlaylistView playlistView = listener.getPlaylistView();
        Intent intent = new Intent(playlistView.activity, AttachMusicActivity.class);
        // Request code 11 and the listener's key route the result to Listener.onActivityResult,
        // which sets the queue from the result_attached extra.
        playlistView.lifecycleHandler.startActivityForResult(listener.getKey(), intent, 11);
    }

}
