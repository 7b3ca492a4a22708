/*
 * Small player bar: a FrameLayout that holds one inflated row whose tag is its PlayerViewHolder.
 * The public methods find that holder through child 0's tag and forward to it. Binding takes a
 * (state, playback info) pair and sets the thumbnail and title when a track is present, the play
 * or pause icon from the state, the progress drawable from the track kind, and the progress value.
 * Clicks on play/pause toggle playback through AudioFacade, next skips ahead, and any other click
 * opens the full player.
 */
package com.vk.music.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.core.drawable.TintedDrawable;

import sova.x.R;
import sova.x.ViewUtils;
import sova.x.audio.AudioFacade;
import sova.x.audio.player.PlaybackInfo;
import sova.x.audio.player.PlayerState;
import sova.ui.holder.BaseHolder;

public class SmallPlayerView extends FrameLayout {

    public SmallPlayerView(@NonNull Context context) {
        super(context);
        initLayout();
    }

    public SmallPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public SmallPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout() {
        // The holder's constructor tags its row with itself; addView then makes that row child 0,
        // which every lookup below depends on.
        final PlayerViewHolder viewHolder = new PlayerViewHolder(this);
        addView(viewHolder.itemView);
    }

    public final void setState(PlayerState state, PlaybackInfo playingTrack) {
        // Relies on child 0 being the holder's row; adding another child before it would break
        // this cast.
        PlayerViewHolder holder = (PlayerViewHolder) getChildAt(0).getTag();
        // The pair carries the state first and the playback info second, the order bind and
        // onClick read.
        holder.setItem(new Pair<>(state, playingTrack));
    }

    public final void onTrackChanged(PlaybackInfo info) {
        getChildAt(0).getTag();
        PlayerViewHolder.onTrackChanged();
    }

    public final void updateProgress(PlaybackInfo info) {
        PlayerViewHolder holder = (PlayerViewHolder) getChildAt(0).getTag();
        holder.updateProgress(info);
    }

    private static final class PlayerViewHolder extends BaseHolder implements OnClickListener {
        /**
         * Field initializers run after the BaseHolder constructor, so itemView is already
         * available; grayColor comes before the icons because they tint with it.
         */
        final int grayColor = itemView.getContext().getResources().getColor(R.color.light_gray);
        final Drawable playIcon = new TintedDrawable(ViewUtils.getDrawable(itemView.getContext(), R.drawable.ic_play_28), grayColor);
        final Drawable pauseIcon = new TintedDrawable(ViewUtils.getDrawable(itemView.getContext(), R.drawable.ic_pause_28), grayColor);

        final ThumbsImageView thumb;
        final TextView title;
        final ImageButton playPauseButton;
        final ProgressBar progressBar;

        @Override
        public final void bind(Object item) {
            Pair<PlayerState, PlaybackInfo> data = (Pair<PlayerState, PlaybackInfo>) item;
            // Without a track, the previous thumbnail and title are left as they were.
            if (data.second.hasTrack()) {
                thumb.setThumb(data.second.getTrack().getThumb());
                title.setText(data.second.getTitle());
            }
            if (data.first == PlayerState.PLAYING) {
                playPauseButton.setImageDrawable(pauseIcon);
            } else {
                playPauseButton.setImageDrawable(playIcon);
            }
            // The progress drawable is replaced on every bind, using the ad variant for anything
            // that is not a music track.
            if (data.second.isMusicTrack()) {
                progressBar.setProgressDrawable(ViewUtils.getDrawable(itemView.getContext(), R.drawable.drawer_player_progress));
            } else {
                progressBar.setProgressDrawable(ViewUtils.getDrawable(itemView.getContext(), R.drawable.drawer_player_progress_ad));
            }
            updateProgress(data.second);
        }

        PlayerViewHolder(ViewGroup parent) {
            super(R.layout.music_small_player, parent);

            thumb = (ThumbsImageView) findView(R.id.image);
            title = (TextView) findView(R.id.title);
            playPauseButton = (ImageButton) findView(R.id.play_pause);
            playPauseButton.setOnClickListener(this);
            ImageButton nextButton = (ImageButton) findView(R.id.next);
            nextButton.setOnClickListener(this);
            nextButton.setImageDrawable(new TintedDrawable(ViewUtils.getDrawable(itemView.getContext(), R.drawable.ic_next_28), grayColor));
            itemView.setOnClickListener(this);
            itemView.setTag(this);
            progressBar = (ProgressBar) findView(R.id.player_view_progress);
        }

        public final void updateProgress(PlaybackInfo info) {
            progressBar.setProgress(info.getProgress());
        }

        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.play_pause:
                    // Decides from the last bound state; any state other than PLAYING, such as
                    // paused or idle, starts playback.
                    if (((android.util.Pair) getItem()).first == PlayerState.PLAYING) {
                        AudioFacade.pause();
                    } else {
                        AudioFacade.play();
                    }
                    break;
                case R.id.next:
                        AudioFacade.playNext();
                    break;
                // Covers the row itself and any other view using this listener.
                default:
                    AudioFacade.openPlayer(v.getContext());
                    break;
            }
        }

        public static void onTrackChanged() {}
    }
}
