/*
 * Binds a playlist row: a thumbnail with a placeholder, the title, and an artists line. bind reads
 * the three views in the order createHolder adds them.
 */
package com.vk.music.view.adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.vk.core.util.AppResources;
import com.vk.music.dto.Playlist;
import com.vk.music.formatter.MusicTextFormatter;
import com.vk.music.view.ThumbsImageView;

import sova.x.R;

public final class PlaylistBinder implements ItemViewHolder.ItemBinder<Playlist> {
    @Override
    public final void bind(@NonNull ViewList views, @NonNull Playlist item, int position) {
        final ThumbsImageView thumb = (ThumbsImageView) views.next();

        // Type 2 gets the cached placeholder, and every other type gets the playlist placeholder.
        // Both branches set it, so a recycled row never keeps the previous one.
        if (item.type == 2) {
            thumb.setPlaceholderImage(R.drawable.placeholder_cached);
        } else {
            thumb.setPlaceholderImage(R.drawable.placeholder_playlist);
        }

        // A single thumb takes priority; without one, the thumbs collection is used.
        if (item.thumb != null) {
            thumb.setThumb(item.thumb);
        } else {
            thumb.setThumbs(item.thumbs);
        }

        ((TextView) views.next()).setText(item.title);
        ((TextView) views.next()).setText(MusicTextFormatter.formatPlaylistArtists(AppResources.getInstance(), item));
    }

    @Override
    @NonNull
    public final ViewList createHolder(@NonNull View itemView) {
        // The order image, title, subtitle must match the three next() calls in bind.
        return new ViewList()
                .add(itemView.findViewById(R.id.playlist_image))
                .add(itemView.findViewById(R.id.playlist_title))
                .add(itemView.findViewById(R.id.playlist_subtitle));
    }
}
