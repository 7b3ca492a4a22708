/*
 * Each command arrives through onStartCommand. play releases any current player, builds a new
 * MediaPlayer for the track and prepares it asynchronously; onPrepared then seeks, starts or stays
 * paused. The player, the track and the prepared flag are shared by all methods: stop and release
 * clear them, and seek, pause and resume act only once prepared is true. resumePosition and
 * pauseOnPrepare carry the place and paused state across the restart that a speaker switch needs,
 * and each track's loading and playing flags are kept in step with listener calls.
 */
package sova.x;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.vk.im.ui.media.audiomsg.AudioMsgTrack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import sova.app.media.audio.AudioMessageCommands;
import sova.app.media.audio.AudioMessageListener;
import sova.x.audio.utils.ServiceBinder;

/**
 * Plays voice messages: AudioMessageCommands' intents play a track (its local file, else its address), pause,
 * stop, seek to a part of it, switch between the loudspeaker and the earpiece (front speaker), and set or extend
 * the playlist, whose next track follows when one ends. Bound clients (AudioMessageConnection) add listeners
 * that hear when a track starts and stops.
 */
public class AudioMessagePlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final ServiceBinder.LocalBinder<AudioMessagePlayerService> binder = new ServiceBinder.LocalBinder<>(this);
    private final Set<AudioMessageListener> listeners = new LinkedHashSet<>();
    private final ArrayList<AudioMsgTrack> playlist = new ArrayList<>();
    private MediaPlayer player;
    private AudioMsgTrack track;
    private boolean prepared;
    private boolean frontSpeaker;
    private int resumePosition;
    private boolean pauseOnPrepare;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (AudioMessageCommands.ACTION_PLAY.equals(action)) {
            AudioMsgTrack t = intent.getParcelableExtra("track");
            if (t != null) {
                // The same track, loaded and paused, carries on from where it stopped; any other
                // case starts the track afresh from the beginning.
                if (t.equals(track) && player != null && prepared && !player.isPlaying()) {
                    resume();
                } else {
                    play(t);
                }
            }
        } else if (AudioMessageCommands.ACTION_PAUSE.equals(action)) {
            pause();
        } else if (AudioMessageCommands.ACTION_STOP.equals(action)) {
            stop();
        } else if (AudioMessageCommands.ACTION_SEEK.equals(action)) {
            if (player != null && prepared) {
                // Progress is a fraction of the length: 0.25 of a 20000 ms message seeks to 5000
                // ms.
                player.seekTo((int) (player.getDuration() * intent.getFloatExtra("progress", 0f)));
            }
        } else if (AudioMessageCommands.ACTION_SET_STREAM.equals(action)) {
            boolean front = intent.getBooleanExtra("front_speaker", false);
            if (front != frontSpeaker && player != null && track != null) {
                // Set before play, which reads it to pick voice-call or media usage for the new
                // player.
                frontSpeaker = front;
                boolean paused = prepared && !player.isPlaying();
                int position = prepared ? player.getCurrentPosition() : 0;
                play(track);
                // Assigned after play, which resets both to their defaults.
                resumePosition = position;
                pauseOnPrepare = paused;
            }
            // With nothing playing the choice is only stored for the next track.
            frontSpeaker = front;
        } else if (AudioMessageCommands.ACTION_SET_PLAYLIST.equals(action)) {
            playlist.clear();
            addTracks(intent);
        } else if (AudioMessageCommands.ACTION_ADD_TRACKS.equals(action)) {
            addTracks(intent);
        }
        // Not sticky: a killed service is not recreated just to receive a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public void addListener(AudioMessageListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AudioMessageListener listener) {
        listeners.remove(listener);
    }

    private void addTracks(Intent intent) {
        List<AudioMsgTrack> tracks = intent.getParcelableArrayListExtra("tracks");
        if (tracks != null) {
            playlist.addAll(tracks);
        }
    }

    private void play(AudioMsgTrack t) {
        stop();
        resumePosition = 0;
        pauseOnPrepare = false;
        track = t;
        String uri = !TextUtils.isEmpty(t.getLocalFileUri()) ? t.getLocalFileUri() : t.getRemoteFileUri();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(frontSpeaker ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        player.setVolume(t.getVolume(), t.getVolume());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        t.setLoading(true);
        try {
            player.setDataSource(this, Uri.parse(uri));
            player.prepareAsync();
        } catch (Exception e) {
            // A bad address or failed prepare ends the track at once, so listeners hear it
            // stopped.
            stop();
        }
    }

    private void resume() {
        player.start();
        track.setPlaying(true);
        // Iterates over a copy so a listener can add or remove listeners while being told without
        // breaking the loop.
        for (AudioMessageListener l : new ArrayList<>(listeners)) {
            l.onTrackStarted(track);
        }
    }

    private void pause() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            track.setPlaying(false);
            for (AudioMessageListener l : new ArrayList<>(listeners)) {
                l.onTrackStopped(track);
            }
        }
    }

    /** Ends the track being played (its listeners hear it stopped). */
    private void stop() {
        // Kept aside because release clears track.
        AudioMsgTrack stopped = track;
        release();
        if (stopped != null) {
            stopped.setLoading(false);
            stopped.setPlaying(false);
            for (AudioMessageListener l : new ArrayList<>(listeners)) {
                l.onTrackStopped(stopped);
            }
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Prepared is cleared with the player so later seeks and pauses wait for the next
        // onPrepared.
        prepared = false;
        track = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        track.setLoading(false);
        if (resumePosition > 0) {
            player.seekTo(resumePosition);
            resumePosition = 0;
        }
        // A paused switch of speaker stays paused at the restored place.
        if (pauseOnPrepare) {
            pauseOnPrepare = false;
        } else {
            resume();
        }
    }

    /** The track ended: the one after it in the playlist follows. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Saved before stop clears track; playlist order picks the next one: with A, B, C, the end
        // of A plays B and the end of C plays nothing.
        AudioMsgTrack ended = track;
        ended.setPlayProgress(1f);
        stop();
        int index = playlist.indexOf(ended);
        if (index >= 0 && index + 1 < playlist.size()) {
            play(playlist.get(index + 1));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        // True marks the error handled, so MediaPlayer does not go on to call onCompletion and
        // start the next track.
        return true;
    }
}
