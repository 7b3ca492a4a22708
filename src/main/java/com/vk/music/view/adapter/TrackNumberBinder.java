/*
 * Binds a numbered track row with a playing indicator, title and duration but no artist.
 * createHolder installs a PlayingDrawable as the indicator's background once per holder. In bind,
 * the player's current track shows the indicator in place of its number, and every other row shows
 * position + 1 with the indicator hidden, so position 0 displays "1".
 */
package com.vk.music.view.adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.vk.core.util.AppResources;
import com.vk.music.drawable.PlayingDrawable;
import com.vk.music.formatter.DurationFormatter;
import com.vk.music.model.PlayerModel;

import sova.x.R;
import sova.x.audio.MusicTrack;

public final class TrackNumberBinder implements ItemViewHolder.ItemBinder<MusicTrack> {
    private final PlayerModel player;

    public TrackNumberBinder(@NonNull PlayerModel player) {
        this.player = player;
    }

    @Override
    @NonNull
    public final ViewList createHolder(@NonNull View itemView) {
        // The layout must contain this view, because it is used without a null check.
        final View indicatorView = itemView.findViewById(R.id.audio_playing_indicator);
        indicatorView.setBackground(new PlayingDrawable.Builder(AppResources.from(itemView))
                .setRectCount(R.integer.music_playing_drawable_rect_count)
                .setRectWidth(R.dimen.music_playing_drawable_rect_width)
                .setRectHeight(R.dimen.music_playing_drawable_rect_height)
                .setRectMinHeight(R.dimen.music_playing_drawable_rect_min_height)
                .setColor(R.color.music_playing_drawable_rect_blue)
                .setGap(R.dimen.music_playing_drawable_gap)
                .build());
        // The indicator is added first, followed by number, title and duration, matching the order
        // of next() calls in bind.
        return new ViewList()
                .add(indicatorView)
                .add(itemView.findViewById(R.id.audio_number))
                .add(itemView.findViewById(R.id.audio_title))
                .add(itemView.findViewById(R.id.audio_duration));
    }

    @Override
    public final void bind(@NonNull ViewList views, @NonNull MusicTrack item, int position) {
        final View indicatorView = views.next();

        // Matching uses MusicTrack equality against the player's current track, read fresh on each
        // bind.
        if (item.equals(player.getCurrentTrack())) {
            //задаем номер трека
            ((TextView) views.next()).setText(null);
            //показываем и анимурем состояние игры
            indicatorView.setVisibility(View.VISIBLE);
            // The activated flag follows isPlaying, so a paused current track shows the indicator
            // without being activated.
            indicatorView.setActivated(player.isPlaying());
        } else {
            ((TextView) views.next()).setText(String.valueOf(position + 1));
            //скрываем индикатор проигрывания
            indicatorView.setVisibility(View.GONE);
            // Reset because holders are recycled: a row that was the current track must lose the
            // activated state.
            indicatorView.setActivated(false);
        }

        ((TextView) views.next()).setText(item.title);
        ((TextView) views.next()).setText(DurationFormatter.formatDuration(item.duration));
    }
}
