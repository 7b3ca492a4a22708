/*
 * Wraps a screen's content view in a container that has a small player bar below it, and keeps
 * that bar in step with the audio player. createPlayerView inflates the container, stores weak
 * references to the bar, its shadow and the content holder, and registers this object with
 * AudioFacade. Player state changes and keyboard open or close events both end in updateLayout.
 * updateLayout shows the bar and pushes the content up 64dp while something is playing and the
 * keyboard is closed, and hides it otherwise. detach unregisters the listener; it also unregisters
 * itself once the views have been collected.
 */
package com.vk.music.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.music.view.SmallPlayerView;

import java.lang.ref.WeakReference;

import me.brasavel.appkit.utils.Dimens;

import sova.x.R;
import sova.x.ViewUtils;
import sova.x.audio.AudioFacade;
import sova.x.audio.player.PlaybackInfo;
import sova.x.audio.player.PlayerListener;
import sova.x.audio.player.PlayerState;
import sova.x.ui.XFrameLayout;

public final class SmallPlayerController extends PlayerListener.EmptyPlayerListener {
    private WeakReference<SmallPlayerView> smallPlayer;
    private WeakReference<View> playerShadow;
    private WeakReference<View> container;
    private PlaybackInfo track;
    /**
     * State starts IDLE and the track starts null, so updateLayout does nothing until the first
     * onStateChanged supplies a track.
     */
    private PlayerState state = PlayerState.IDLE;
    private boolean keyboardVisible = false;

    public final View createPlayerView(View contentView) {
        if (contentView == null) {
            return null;
        }
        // Inflated with no parent, so the root comes back unattached for the caller to place in
        // its own hierarchy.
        View root = LayoutInflater.from(contentView.getContext()).inflate(R.layout.music_small_player_container, null);

        final XFrameLayout xContainer = (XFrameLayout) root.findViewById(R.id.x_container);
        xContainer.setOnKeyboardStateListener(new XFrameLayout.KeyboardStateListener() {
            @Override
            public final void onKeyboardStateChanged(boolean isKeyboardOpened) {
                SmallPlayerController.this.keyboardVisible = isKeyboardOpened;
                updateLayout();
            }
        });
        ViewGroup smallPlayerContainer = (ViewGroup) root.findViewById(R.id.smallPlayerContainer);
        smallPlayerContainer.addView(contentView);
        SmallPlayerView smallPlayer = (SmallPlayerView) root.findViewById(R.id.smallPlayer);
        this.smallPlayer = new WeakReference<>(smallPlayer);
        playerShadow = new WeakReference<>(root.findViewById(R.id.smallPlayerShadow));
        container = new WeakReference<>(smallPlayerContainer);
        // The weak references are set before registering, so a callback that arrives at once
        // already finds the views.
        AudioFacade.addListener(this, true);
        return root;
    }

    public final void detach() {
        AudioFacade.removeListener(this);
    }

    @Override
    public final void onStateChanged(PlayerState playerState, PlaybackInfo currentTrack) {
        state = playerState;
        track = currentTrack;
        updateLayout();
    }

    private void updateLayout() {
        if (state == null || track == null) return;
        SmallPlayerView smallPlayer = this.smallPlayer == null ? null : this.smallPlayer.get();
        View playerShadow = this.playerShadow == null ? null : this.playerShadow.get();
        View container = this.container == null ? null : this.container.get();
        if (smallPlayer == null || playerShadow == null || container == null) {
            // The views are gone, so stop listening to the player
            ViewUtils.post(new Runnable() {
                @Override
                public final void run() {
                    // Posting defers the removal until the current callback has returned, instead
                    // of unregistering in the middle of it.
                    AudioFacade.removeListener(SmallPlayerController.this);
                }
            });
            return;
        }
        smallPlayer.setState(state, track);
        // Each branch runs only when the visibility actually changes, so repeated updates leave
        // the margin alone. Example: PLAYING with the keyboard closed and the bar GONE shows the
        // bar and sets a 64dp margin; opening the keyboard then takes the second branch and sets
        // the margin back to 0.
        if (state != PlayerState.STOPPED && state != PlayerState.IDLE && !keyboardVisible && smallPlayer.getVisibility() != View.VISIBLE) {
            smallPlayer.setVisibility(View.VISIBLE);
            playerShadow.setVisibility(View.VISIBLE);
            ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).bottomMargin = Dimens.dp(64.0F);
        } else if ((state == PlayerState.STOPPED || state == PlayerState.IDLE || keyboardVisible) && smallPlayer.getVisibility() != View.GONE) {
            smallPlayer.setVisibility(View.GONE);
            playerShadow.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).bottomMargin = Dimens.dp(0.0F);
        }
    }

    @Override
    public final void onTrackEnded(PlaybackInfo info) {
        // A track that ends is passed on to the bar's onTrackChanged.
        SmallPlayerView smallPlayer = this.smallPlayer == null ? null : this.smallPlayer.get();
        if (smallPlayer != null) {
            smallPlayer.onTrackChanged(info);
        }
    }

    @Override
    public final void onTrackChanged(PlaybackInfo info) {
        // Track change events only refresh the bar's progress value here.
        SmallPlayerView smallPlayer = this.smallPlayer == null ? null : this.smallPlayer.get();
        if (smallPlayer != null) {
            smallPlayer.updateProgress(info);
        }
    }
}
