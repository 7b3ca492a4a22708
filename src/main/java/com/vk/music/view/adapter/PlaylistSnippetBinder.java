/*
 * Binds a playlist row with a thumbnail, a title and two optional text lines. Lines whose text
 * comes out empty are hidden so the row collapses around them. The resources are injected through
 * the constructor and used for all formatting.
 */
package com.vk.music.view.adapter;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vk.core.util.AppResources;
import com.vk.music.dto.Playlist;
import com.vk.music.formatter.MusicTextFormatter;
import com.vk.music.view.ThumbsImageView;

import sova.x.R;

public final class PlaylistSnippetBinder implements ItemViewHolder.ItemBinder<Playlist> {
    private final AppResources resources;

    public PlaylistSnippetBinder(@NonNull AppResources resources) {
        this.resources = resources;
    }

    @Override
    public final void bind(@NonNull ViewList views, @NonNull Playlist item, int position) {
        final ThumbsImageView thumb = (ThumbsImageView) views.next();
        // A single thumb takes priority; without one, the thumbs collection is used.
        if (item.thumb != null) {
            thumb.setThumb(item.thumb);
        } else {
            thumb.setThumbs(item.thumbs);
        }
        ((TextView) views.next()).setText(item.title);
        // Only type 1 shows artists. Any other type passes an empty string, which hides the line.
        setTextOrHide(
                (TextView) views.next(),
                item.type == 1 ? MusicTextFormatter.formatPlaylistArtists(resources, item) : ""
        );
        // Type 1 formats the main and extra snippets together, and other types format
        // snippetOther. Either way the line is hidden when the result is empty.
        setTextOrHide(
                (TextView) views.next(),
                item.type == 1
                        ? MusicTextFormatter.format(resources, item.snippetMain, item.snippetExtra)
                        : MusicTextFormatter.format(resources, item.snippetOther)
        );
    }

    @Override
    @NonNull
    public final ViewList createHolder(@NonNull View itemView) {
        // The order image, title, snippet1, snippet2 must match the four next() calls in bind.
        return new ViewList()
                .add(itemView.findViewById(R.id.playlist_image))
                .add(itemView.findViewById(R.id.playlist_title))
                .add(itemView.findViewById(R.id.playlist_snippet1))
                .add(itemView.findViewById(R.id.playlist_snippet2));
    }

    private static void setTextOrHide(TextView view, CharSequence text) {
        // Both branches set visibility because holders are recycled, so a line hidden for one item
        // must be shown again for the next.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }
}
