/*
 * The basic track row binder: thumbnail, title and artist. Subclasses add their views after these
 * three and call super.bind first, so their own next() calls continue where this one stops.
 */
package com.vk.music.view.adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.vk.music.view.ThumbsImageView;

import sova.x.R;
import sova.x.audio.MusicTrack;

public class TrackBinder implements ItemViewHolder.ItemBinder<MusicTrack> {
    @Override
    @NonNull
    public ViewList createHolder(@NonNull View itemView) {
        // Order image, title, artist, matching the three next() calls in bind.
        return new ViewList()
                .add(itemView.findViewById(R.id.audio_image))
                .add(itemView.findViewById(R.id.audio_title))
                .add(itemView.findViewById(R.id.audio_artist));
    }

    @Override
    public void bind(@NonNull ViewList viewList, @NonNull MusicTrack track, int position) {
        ((ThumbsImageView) viewList.next()).setThumb(track.getThumb());
        ((TextView) viewList.next()).setText(track.title);
        ((TextView) viewList.next()).setText(track.artist);
    }
}
