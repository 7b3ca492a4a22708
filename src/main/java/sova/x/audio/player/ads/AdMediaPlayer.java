/*
 * Plays a music track through a main player and runs ad breaks before it, during it and after it,
 * with ads on a second player. The main player is built in the constructor with this object as its
 * listener. The ad player is an AdPlayerAdapter built on first use by getAdPlayer, and it also
 * reports back here. play() resets the track, replaces any previous AdBreak and starts the
 * preroll; the track itself starts only from the preroll's completion callback. While
 * AdBreak.isActive reports true, control and query calls go to the ad side, otherwise to the main
 * player. The state field records what the user asked for, not which player is sounding.
 */
package sova.x.audio.player.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.my.target.ads.instream.InstreamAudioAdPlayer;
import com.vk.auth.configs.AudioAdConfig;

import java.io.IOException;

import sova.x.audio.MusicTrack;
import sova.x.audio.PlayerAction;
import sova.x.audio.player.MediaPlayerHelperI;
import sova.x.audio.player.PlayerState;
import sova.app.utils.L;

public final class AdMediaPlayer implements MediaPlayerHelperI, MediaPlayerHelperI.MediaPlayerHelperListener, AdBreak.AdBreakPlayer
{
    private final Context context;
    private final Type type;
    private final int mainSlot, adSlot;
    private final MediaPlayerHelperI mainPlayer;
    private MediaPlayerHelperListener listener;
    @Nullable
    private AdPlayerAdapter adPlayer;
    private AdBreak adBreak;
    @NonNull
    private PlayerState state = PlayerState.IDLE;

    public AdMediaPlayer(Type type, Context context, int slot0, int slot1, MediaPlayerHelperListener listener)
    {
        this.type = type;
        this.context = context;
        // The slots are fixed: the track always uses slot 0, ads use slot 1
        this.mainSlot = 0;
        this.adSlot = 1;
        this.listener = listener;
        this.mainPlayer = PlayerFactory.create(type, context, 0, this);
    }

    /**
     * Synchronized so that two first calls cannot each build an adapter. The adapter reports to
     * this object, so its callbacks arrive in the listener methods below with adSlot as their
     * slot.
     */
    synchronized final InstreamAudioAdPlayer getAdPlayer()
    {
        if (adPlayer == null)
        {
            adPlayer = new AdPlayerAdapter(type, context, adSlot, this);
        }

        return adPlayer;
    }

    @Override
    public final void play(@Nullable final MusicTrack track, final String source, @Nullable final PlayCallback callback) throws IOException
    {
        // State is set before the preroll so that its onComplete can tell what happened meanwhile:
        // a pause during the ad leaves PAUSED, and a stop() leaves STOPPED, which keeps the track
        // from starting.
        state = PlayerState.PLAYING;

        mainPlayer.reset();

        // The old break is released before being replaced, so that it cannot keep driving the ad
        // player or fire its callbacks against the new track.
        if (adBreak != null)
        {
            adBreak.release();
        }

        adBreak = new AdBreak(context, track, this, this, callback);
        adBreak.play(AudioAdConfig.Type.preroll, new AdBreak.AdBreakCallback()
        {
            @Override
            public final void onComplete()
            {
                try
                {
                    if (state == PlayerState.PLAYING || state == PlayerState.PAUSED)
                    {
                        mainPlayer.play(track, source, callback);

                        // If the user paused during the preroll, the track is started and then
                        // paused at once, so that it is loaded and resume() can continue it.
                        if (state == PlayerState.PAUSED)
                        {
                            mainPlayer.pause();
                        }
                    }
                }
                catch (IOException e)
                {
                    // A failure to start the track after the preroll is reported with this
                    // wrapper, not the inner player, as the source.
                    L.d(e, new Object[0]);
                    listener.onPlayerError(AdMediaPlayer.this, ErrorType.unknown);
                }
            }
        });
    }

    @Override
    public final boolean skip()
    {
        // Returns false when the skip was used on the running ad, and true otherwise; the main
        // player's own skip is not called here.
        if (AdBreak.isActive(adBreak))
        {
            AdBreak.skip();
            return false;
        }
        return true;
    }

    @Override
    public final void stop()
    {
        mainPlayer.stop();

        if (adPlayer != null)
        {
            adPlayer.stop();
        }

        // Clearing the break makes getSource and getActions return null, and keeps later main-slot
        // completions or progress from starting postrolls or midrolls.
        if (adBreak != null)
        {
            adBreak.release();
            adBreak = null;
        }

        state = PlayerState.STOPPED;
    }

    @Override
    public final boolean pause()
    {
        if (state == PlayerState.PLAYING)
        {
            // The pause goes to whichever side is sounding. The state changes only if that side
            // reports success, so a failed pause leaves PLAYING.
            boolean result = AdBreak.isActive(adBreak) ? adBreak.pause() : mainPlayer.pause();
            if (result)
            {
                state = PlayerState.PAUSED;
            }
            return result;
        }
        return false;
    }

    @Override
    public final boolean resume()
    {
        if (state == PlayerState.PAUSED)
        {
            boolean result = AdBreak.isActive(adBreak) ? adBreak.resume() : mainPlayer.resume();
            if (result)
            {
                state = PlayerState.PLAYING;
            }
            return result;
        }
        return false;
    }

    @Override
    public final boolean next()
    {
        // During an ad, next only skips the ad and reports true; the track does not change.
        if (AdBreak.isActive(adBreak))
        {
            AdBreak.skip();
        }
        else
        {
            return mainPlayer.next();
        }
        return true;
    }

    @Override
    public final boolean previous()
    {
        if (AdBreak.isActive(adBreak))
        {
            AdBreak.previous();
        }
        else
        {
            return mainPlayer.previous();
        }
        return true;
    }

    @Override
    public final boolean seek(int msec)
    {
        // During an ad, the requested position is ignored and false is returned.
        if (AdBreak.isActive(adBreak))
        {
            AdBreak.seek();
        }
        else
        {
            return mainPlayer.seek(msec);
        }
        return false;
    }

    @Override
    public final long getDuration()
    {
        return AdBreak.isActive(adBreak) ? (long) adBreak.getDuration() : mainPlayer.getDuration();
    }

    @Override
    public final long getPosition()
    {
        // While an ad is active, the position comes from the ad adapter, or 0 if it was never
        // created.
        return AdBreak.isActive(adBreak) ? (adPlayer == null ? 0 : adPlayer.getPosition()) : mainPlayer.getPosition();
    }

    @Override
    public final void reset()
    {
        mainPlayer.reset();
        if (adPlayer != null)
        {
            adPlayer.reset();
        }
        // The ad break is kept, but STOPPED makes a pending preroll callback skip starting the
        // track.
        state = PlayerState.STOPPED;
    }

    @Override
    public final void setVolume(float volume)
    {
        mainPlayer.setVolume(volume);
        if (adPlayer != null)
        {
            adPlayer.setVolume(volume);
        }
    }

    @Override
    public final int getSessionId()
    {
        return AdBreak.isActive(adBreak) ? (adPlayer == null ? 0 : adPlayer.getSessionId()) : mainPlayer.getSessionId();
    }

    @Override
    @NonNull
    public final PlayerState getState()
    {
        return state;
    }

    @Override
    public final int getSlot()
    {
        // Gives 1 during an ad break and 0 otherwise. Callers and notifyEvent use it to tell the
        // two players apart.
        return AdBreak.isActive(adBreak) ? adSlot : mainSlot;
    }

    @Override
    public final PlayCallback getInfo()
    {
        return mainPlayer.getInfo();
    }

    @Override
    public final void onPlayerStarted(@NonNull final MediaPlayerHelperI player, int duration)
    {
        listener.onPlayerStarted(player, duration);
    }

    @Override
    public final void onPlayerCompleted(@NonNull final MediaPlayerHelperI player)
    {
        // Only the track finishing triggers the postroll, and the outer listener hears of the
        // completion only when that postroll's callback runs. Completions from the ad slot are
        // forwarded directly.
        if (mainSlot == player.getSlot())
        {
            if (adBreak != null)
            {
                adBreak.play(AudioAdConfig.Type.postroll, new AdBreak.AdBreakCallback()
                {
                    @Override
                    public final void onComplete()
                    {
                        listener.onPlayerCompleted(player);
                    }
                });
            }
        }
        else
        {
            listener.onPlayerCompleted(player);
        }
    }

    @Override
    public final void onPlayerError(@NonNull MediaPlayerHelperI player, ErrorType type)
    {
        listener.onPlayerError(player, type);
    }

    @Override
    public final void onProgress(@NonNull final MediaPlayerHelperI player, int position)
    {
        // Midrolls are looked up by whole seconds, so 65400 ms becomes 65.
        int pos = position / 1000;
        if (mainSlot == player.getSlot())
        {
            if (adBreak != null && adBreak.hasMidrollAt(pos))
            {
                // A midroll starts only if pausing the track succeeded. Passing pos tells the
                // break which midroll point is being played.
                if (mainPlayer.pause())
                {
                    adBreak.play(AudioAdConfig.Type.midlroll, new AdBreak.AdBreakCallback()
                    {
                        @Override
                        public final void onComplete()
                        {
                            // The track resumes only if no user pause came during the midroll;
                            // otherwise it stays paused until resume().
                            if (state == PlayerState.PLAYING)
                            {
                                mainPlayer.resume();
                            }
                        }
                    }, pos);
                }
            }
        }
        // Progress is forwarded for both slots, so listeners also see ad progress.
        listener.onProgress(player, position);
    }

    @Override
    public final void onBuffering(@NonNull MediaPlayerHelperI player, int progress)
    {
        // Buffering from the ad slot is dropped; only the track's buffering reaches the listener.
        if (player.getSlot() == mainSlot)
        {
            listener.onBuffering(player, progress);
        }
    }

    @Override
    public final void onEvent(int event)
    {
        listener.onEvent(event);
    }

    @Override
    public final void notifyEvent()
    {
        // The current slot number is sent as the event code: 1 during an ad, 0 otherwise.
        onEvent(AdBreak.isActive(adBreak) ? adSlot : mainSlot);
    }

    public final String getSource()
    {
        return adBreak == null ? null : adBreak.getSource();
    }

    public final PlayerAction[] getActions()
    {
        return adBreak == null ? null : adBreak.getActions();
    }
}
