/*
 * Adds a playing indicator to the basic track row. The indicator is shown and activated according
 * to the player's state when the bound track is the current one. createHolder puts a
 * PlayingDrawable into the indicator as its image and appends it after the three base views, so
 * bind reads it after super.bind. The class is not final, so subclasses can add views after the
 * indicator.
 */
package com.vk.music.view.adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.vk.core.util.AppResources;
import com.vk.music.drawable.PlayingDrawable;
import com.vk.music.model.PlayerModel;

import sova.x.R;
import sova.x.audio.MusicTrack;

public class TrackPlayingBinder extends TrackBinder {
    private final PlayerModel player;

    public TrackPlayingBinder(@NonNull PlayerModel player) {
        this.player = player;
    }

    @Override
    @NonNull
    public ViewList createHolder(@NonNull View itemView) {
        final ViewList views = super.createHolder(itemView);

        //устанавливаем анимацию проигрывания
        final ImageView indicatorView = (ImageView) itemView.findViewById(R.id.audio_playing_indicator);
        // Set as the image, not the background, so the indicator must be an ImageView or the cast
        // above throws.
        indicatorView.setImageDrawable(new PlayingDrawable.Builder(AppResources.from(itemView))
                .setRectCount(R.integer.music_playing_drawable_rect_count)
                .setRectWidth(R.dimen.music_playing_drawable_rect_width)
                .setRectHeight(R.dimen.music_playing_drawable_rect_height)
                .setRectMinHeight(R.dimen.music_playing_drawable_rect_min_height)
                .setColor(R.color.music_playing_drawable_rect_white)
                .setGap(R.dimen.music_playing_drawable_gap)
                .build());
        // Appended fourth, after thumbnail, title and artist.
        return views.add(indicatorView);
    }

    @Override
    public void bind(@NonNull ViewList views, @NonNull MusicTrack track, int position) {
        super.bind(views, track, position);

        // Taken right after super.bind has consumed the three base views.
        final ImageView indicatorView = (ImageView) views.next();

        if (track.equals(player.getCurrentTrack())) {
            //показываем и анимурем состояние игры
            indicatorView.setVisibility(View.VISIBLE);
            // Activated follows isPlaying, so a paused current track shows the indicator without
            // being activated.
            indicatorView.setActivated(player.isPlaying());
        } else {
            //скрываем индикатор проигрывания
            indicatorView.setVisibility(View.GONE);
            // Reset because holders are recycled: a row that was the current track must lose both
            // visibility and the activated state.
            indicatorView.setActivated(false);
        }
    }
}
