/*
 * Lets the ad SDK drive a slot-specific player built by PlayerFactory through the
 * InstreamAudioAdPlayer interface, and report back through its AdPlayerListener. The SDK calls
 * playAdAudio, pauseAdAudio and related methods, which act on the inner player. Each callback from
 * the inner player first goes to the owning MediaPlayerHelperListener, then, if an ad listener is
 * set, to the matching ad event. The MediaPlayerHelperI methods pass straight through to the inner
 * player, so the owner can treat the adapter as an ordinary player.
 */
package sova.x.audio.player.ads;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.my.target.ads.instream.InstreamAudioAdPlayer;

import java.io.IOException;

import sova.x.audio.MusicTrack;
import sova.x.audio.player.MediaPlayerHelperI;
import sova.x.audio.player.PlayerState;
import sova.app.utils.L;

final class AdPlayerAdapter implements InstreamAudioAdPlayer, MediaPlayerHelperI, MediaPlayerHelperI.MediaPlayerHelperListener
{
    private final Context context;
    private final MediaPlayerHelperI player;
    private final Type type;
    private InstreamAudioAdPlayer.AdPlayerListener adListener;
    private MediaPlayerHelperListener listener;

    AdPlayerAdapter(Type type, Context context, int slot, MediaPlayerHelperListener listener)
    {
        this.type = type;
        this.context = context;
        this.listener = listener;
        this.player = PlayerFactory.create(type, context, slot, this);
    }

    @Override
    public final InstreamAudioAdPlayer.AdPlayerListener getAdPlayerListener()
    {
        return adListener;
    }

    @Override
    public final void setAdPlayerListener(InstreamAudioAdPlayer.AdPlayerListener listener)
    {
        adListener = listener;
    }

    @Override
    public final float getAdAudioDuration()
    {
        // Milliseconds are turned into fractional seconds for the SDK, e.g. 30500 becomes 30.5.
        return player.getDuration() / 1000f;
    }

    @Override
    public final float getAdAudioTimeElapsed()
    {
        return player.getPosition() / 1000f;
    }

    @Override
    public final Context getCurrentContext()
    {
        return context;
    }

    @Override
    public final void playAdAudio(Uri uri)
    {
        try
        {
            // The ad URI string becomes a source through the type, and no track or callback is
            // given. Any failure, not only IOException, goes to the ad listener as text instead of
            // propagating to the SDK.
            player.play(null, type.buildSource(null, String.valueOf(uri)), null);
        }
        catch (Exception e)
        {
            L.d(e, new Object[0]);
            if (adListener != null)
            {
                adListener.onAdAudioError(String.valueOf(e));
            }
        }
    }

    @Override
    public final void pauseAdAudio()
    {
        // The SDK is told of a pause or resume only when the inner player reports success.
        if (player.pause() && adListener != null)
        {
            adListener.onAdAudioPaused();
        }
    }

    @Override
    public final void resumeAdAudio()
    {
        if (player.resume() && adListener != null)
        {
            adListener.onAdAudioResumed();
        }
    }

    @Override
    public final void stopAdAudio()
    {
        // Stopping an ad resets the inner player, while destroy() calls stop(). The stopped event
        // is sent whether or not a reset was needed.
        player.reset();
        if (adListener != null)
        {
            adListener.onAdAudioStopped();
        }
    }

    @Override
    public final void destroy()
    {
        player.stop();
    }

    @Override
    public final void setVolume(float volume)
    {
        player.setVolume(volume);
        // The volume change is echoed to the SDK as well as applied to the player.
        if (adListener != null)
        {
            adListener.onVolumeChanged(volume);
        }
    }

    @Override
    public final void onPlayerStarted(@NonNull final MediaPlayerHelperI player, int duration)
    {
        // The owner is told first, so AdMediaPlayer sees the start before the SDK reacts to it.
        listener.onPlayerStarted(player, duration);
        L.e("myTarget", adListener);
        if (adListener != null)
        {
            adListener.onAdAudioStarted();
        }
    }

    @Override
    public final void onPlayerCompleted(@NonNull final MediaPlayerHelperI player)
    {
        // Completion reaches the owner and then the SDK. AdMediaPlayer forwards ad-slot
        // completions straight to its own listener.
        listener.onPlayerCompleted(player);
        if (adListener != null)
        {
            adListener.onAdAudioCompleted();
        }
    }

    @Override
    public final void onPlayerError(@NonNull MediaPlayerHelperI player, ErrorType type)
    {
        listener.onPlayerError(player, type);
        if (adListener != null)
        {
            // The SDK gets the error type's string form as the message.
            adListener.onAdAudioError(String.valueOf(type));
        }
    }

    @Override
    public final void onProgress(@NonNull final MediaPlayerHelperI player, int position)
    {
        // Progress and buffering go only to the owner; the SDK gets no event for them and can read
        // getAdAudioTimeElapsed instead.
        listener.onProgress(player, position);
    }

    @Override
    public final void onBuffering(@NonNull MediaPlayerHelperI player, int position)
    {
        listener.onBuffering(player, position);
    }

    @Override
    public final void onEvent(int event)
    {
        listener.onEvent(event);
    }

    @Override
    public final void play(@Nullable MusicTrack track, String source, @Nullable PlayCallback callback) throws IOException
    {
        player.play(track, source, callback);
    }

    @Override
    public final boolean skip()
    {
        return player.skip();
    }

    @Override
    public final void stop()
    {
        player.stop();
    }

    @Override
    public final boolean pause()
    {
        return player.pause();
    }

    @Override
    public final boolean resume()
    {
        return player.resume();
    }

    @Override
    public final boolean next()
    {
        return player.next();
    }

    @Override
    public final boolean previous()
    {
        return player.previous();
    }

    @Override
    public final boolean seek(int msec)
    {
        return player.seek(msec);
    }

    @Override
    public final long getDuration()
    {
        return player.getDuration();
    }

    @Override
    public final long getPosition()
    {
        return player.getPosition();
    }

    @Override
    public final void reset()
    {
        player.reset();
    }

    @Override
    public final int getSessionId()
    {
        return player.getSessionId();
    }

    @NonNull
    @Override
    public final PlayerState getState()
    {
        return player.getState();
    }

    @Override
    public final int getSlot()
    {
        return player.getSlot();
    }

    @Override
    public final PlayCallback getInfo()
    {
        return player.getInfo();
    }
}
