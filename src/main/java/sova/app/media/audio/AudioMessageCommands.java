/*
 * Sends playback commands for audio messages to AudioMessagePlayerService as started-service
 * intents and keeps no state of its own. Each public method takes the application context from
 * VKApplication and builds an explicit intent through createIntent. The intent's action string
 * comes from ArtworkSize.getAction with the service class and a command name. The method attaches
 * its arguments under fixed extra keys ("track", "source", "progress", "front_speaker", "tracks")
 * and calls startService. The service must read the same keys for each action.
 */
package sova.app.media.audio;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.vk.im.ui.media.audiomsg.AudioMsgTrack;

import java.util.ArrayList;

import sova.x.AudioMessagePlayerService;
import sova.x.VKApplication;
import sova.x.audio.utils.ArtworkSize;

public class AudioMessageCommands {
    public static final String ACTION_PLAY = ArtworkSize.getAction(AudioMessagePlayerService.class, "PLAY");
    public static final String ACTION_STOP = ArtworkSize.getAction(AudioMessagePlayerService.class, "STOP");
    public static final String ACTION_SEEK = ArtworkSize.getAction(AudioMessagePlayerService.class, "SEEK");
    public static final String ACTION_PAUSE = ArtworkSize.getAction(AudioMessagePlayerService.class, "PAUSE");

    public static final String ACTION_SET_STREAM = ArtworkSize.getAction(AudioMessagePlayerService.class, "SET_STREAM");

    public static final String ACTION_ADD_TRACKS = ArtworkSize.getAction(AudioMessagePlayerService.class, "ADD_TRACKS");
    public static final String ACTION_SET_PLAYLIST = ArtworkSize.getAction(AudioMessagePlayerService.class, "SET_PLAYLIST");

    /**
     * The data URI is null and the component is the service class itself, so the intent is
     * explicit and only its action string says which command to run.
     */
    private static Intent createIntent(final Context context, final String action) {
        return new Intent(action, null, context, AudioMessagePlayerService.class);
    }

    public static void playTrack(@NonNull final AudioMsgTrack track,
                                 @NonNull final String source) {
        // The application context is used, so callers need no context of their own.
        final Context context = VKApplication.appContext;
        Intent intent = createIntent(context, ACTION_PLAY);
        intent.putExtra("track", track);
        intent.putExtra("source", source);
        context.startService(intent);
    }

    public static void pause() {
        final Context context = VKApplication.appContext;
        context.startService(createIntent(context, ACTION_PAUSE));
    }

    public static void stop() {
        final Context context = VKApplication.appContext;
        context.startService(createIntent(context, ACTION_STOP));
    }

    /**
     * The progress value goes through unchanged as a float; no range is checked here.
     */
    public static void seek(final float progress) {
        final Context context = VKApplication.appContext;
        Intent intent = createIntent(context, ACTION_SEEK);
        intent.putExtra("progress", progress);
        context.startService(intent);
    }

    /**
     * The SET_STREAM action carries only the boolean "front_speaker" extra.
     */
    public static void setFrontSpeaker(final boolean frontSpeaker) {
        final Context context = VKApplication.appContext;
        Intent intent = createIntent(context, ACTION_SET_STREAM);
        intent.putExtra("front_speaker", frontSpeaker);
        context.startService(intent);
    }

    /**
     * putParcelableArrayListExtra needs a list of Parcelable items, so AudioMsgTrack must be
     * Parcelable for this to compile; the list is sent as the "tracks" extra.
     */
    public static void setPlaylist(final ArrayList<AudioMsgTrack> playlist) {
        final Context context = VKApplication.appContext;
        Intent intent = createIntent(context, ACTION_SET_PLAYLIST);
        intent.putParcelableArrayListExtra("tracks", playlist);
        context.startService(intent);
    }
}
