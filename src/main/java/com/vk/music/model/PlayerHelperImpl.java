/*
 * Implements PlayerController by sending audio API requests for a track and reporting their
 * outcome to PlayerListener observers through ObservableModel. Each kind of request has its own
 * map of pending requests, keyed by track id, or by playlistKey when a playlist is involved. The
 * callback classes remove their key when the reply or error arrives, so within each map at most
 * one request per key is in flight. It also remembers one current track, which is saved to and
 * restored from a Bundle, and it forwards save and remove actions to AudioFacade.
 */
package com.vk.music.model;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.music.dto.Playlist;
import com.vk.music.stats.MusicStats;
import com.vk.music.utils.BoomHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.api.audio.AudioAdd;
import sova.x.api.audio.AudioAddToPlaylist;
import sova.x.api.audio.AudioDelete;
import sova.x.api.audio.AudioRemoveFromPlaylist;
import sova.x.api.audio.AudioRestore;
import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.MediaPlayerHelperI;
import sova.x.auth.AuthSession;

/**
 * Реализация контроллера управления плеером
 */
public final class PlayerHelperImpl extends ObservableModel<PlayerController.PlayerListener> implements PlayerController {

    private MusicTrack currentTrack;
    /**
     * Pending AudioAdd or AudioRestore requests by track id. LikeCallback removes the entry before
     * posting its notification, so by the time observers run the same track can be requested
     * again. The map is package-private so the callbacks can reach it.
     */
    Map<String, ApiRequest2> likeRequests = new HashMap<>();
    /**
     * Pending AudioAddToPlaylist requests by playlistKey; PlaylistAddCallback removes the entry on
     * reply or error.
     */
    Map<String, ApiRequest2> playlistAddRequests = new HashMap<>();
    /**
     * Pending AudioDelete requests by track id; RemoveCallback removes the entry on reply or
     * error.
     */
    Map<String, ApiRequest2> removeRequests = new HashMap<>();
    /**
     * Pending AudioRemoveFromPlaylist requests by playlistKey; PlaylistRemoveCallback removes the
     * entry on reply or error.
     */
    Map<String, ApiRequest2> playlistRemoveRequests = new HashMap<>();

    @Override
    public final void addListener(@NonNull PlayerController.PlayerListener playerListener) {
        super.addObserver(playerListener);
    }

    @Override
    public final void removeListener(@NonNull PlayerController.PlayerListener playerListener) {
        super.removeObserver(playerListener);
    }

    /**
     * Ключ запроса для пары трек — плейлист
     */
    static String playlistKey(MusicTrack musicTrack, Playlist playlist) {
        // For example, track id "t1" with playlist owner 5 and playlist id 7 gives "t1_5_7". The
        // same pair always gives the same key, which the request methods and the playlist
        // callbacks rely on to find the pending entry.
        return musicTrack.getId() + "_" + playlist.ownerId + "_" + playlist.id;
    }

    /**
     * Does nothing; observers cleared by onPause are not restored here.
     */
    @Override
    public final void onResume() {

    }

    private BoomHelper boomHelper = new BoomHelper();

    /**
     * Возвращает текущий трек, ассоциированный с этим PlayerController
     */
    @Override
    @Nullable
    public final MusicTrack getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Помечает трек как текущий
     *
     * @param musicTrack это аудио помечаем как текущее
     */
    @Override
    public final void play(@NonNull MusicTrack musicTrack) {
        // Only records the track; nothing is played here, and saveState keeps it under "target".
        currentTrack = musicTrack;
    }

    @Override
    public final boolean isCurrent(@Nullable MusicTrack musicTrack) {
        // True for a non-null track owned by someone other than the current user, or for one
        // flagged removed. For any non-null track isInQueue returns the exact opposite, and both
        // return false for null.
        return musicTrack != null && (!AuthSession.isCurrentUser(musicTrack.ownerId) || musicTrack.removed);
    }

    @Override
    public final boolean isInQueue(@Nullable MusicTrack musicTrack) {
        return musicTrack != null && (AuthSession.isCurrentUser(musicTrack.ownerId) && !musicTrack.removed);
    }

    @Override
    public final boolean canPlay(@NonNull MusicTrack musicTrack) {
        return AudioFacade.canPlay(musicTrack.getId());
    }

    @Override
    public final void playWithContext(@NonNull MusicTrack musicTrack,
                                      @NonNull Context context,
                                      MediaPlayerHelperI.PlayCallback callback) {
        // Differs from queueWithContext only in the BoomHelper.From value passed to playTrack.
        playTrack(musicTrack, context, callback, BoomHelper.From.MENU);
    }

    @Override
    public final void queueWithContext(@NonNull MusicTrack musicTrack,
                                       @NonNull Context context,
                                       MediaPlayerHelperI.PlayCallback callback) {
        playTrack(musicTrack, context, callback, BoomHelper.From.PLAYER);
    }

    private void playTrack(@NonNull MusicTrack musicTrack,
                                  @NonNull Context context,
                                  MediaPlayerHelperI.PlayCallback callback,
                                  BoomHelper.From from) {
        // With Boom enabled, the download popup is shown first if it has not been shown yet, and
        // the track is then opened through BoomHelper. Otherwise the track is saved through
        // AudioFacade.saveTracks as a one-item list.
        if (AuthSession.getCurrent().isBoomEnabled()) {
            if (!AuthSession.getCurrent().isBoomPopupShown()) MusicStats.showDownloadPopup(callback);

            boomHelper.open(context, musicTrack, from);
        } else {
            AudioFacade.saveTracks(Collections.singletonList(musicTrack), true);
        }
    }

    @Override
    public final void removeTrack(@NonNull MusicTrack musicTrack) {
        AudioFacade.removeSavedTracks(new String[]{musicTrack.getId()});
    }


    /**
     * Восстанавливает состояние контроллера
     */
    @Override
    public final void restoreState(@NonNull Bundle state) {
        // Reads the key written by saveState; if that key is missing, currentTrack becomes null.
        currentTrack = state.getParcelable("target");
    }

    /**
     * Отдает текущее состояние контроллера, чтобы восстановить в следующий раз
     */
    @Override
    @NonNull
    public final Bundle saveState() {
        Bundle state = new Bundle();

        state.putParcelable("target", currentTrack);

        return state;
    }

    /**
     * Пока по ключу есть незавершённый запрос, новый не отправляется
     */
    @Override
    public final void playFromPlaylist(@NonNull final MusicTrack track, @Nullable final Playlist playlist) {
        // With a playlist, the track is added to that playlist. Without one, an AudioRestore is
        // sent for a track flagged removed and an AudioAdd otherwise.
        if (playlist != null) {
            final String key = playlistKey(track, playlist);
            // A second call for the same track and playlist while the first is pending does
            // nothing and produces no notification.
            if (!playlistAddRequests.containsKey(key)) {
                ResultListener callback = new PlaylistAddCallback(this, track, playlist);

                // The request returned by exec is stored, so the key stays occupied until
                // PlaylistAddCallback removes it.
                playlistAddRequests.put(key, new AudioAddToPlaylist.Builder()
                        .ownerId(playlist.ownerId)
                        .playlistId(playlist.id)
                        .track(track)
                        .build()
                        .setCallback(callback)
                        .exec());
            }
        } else {
            if (!likeRequests.containsKey(track.getId())) {
                // Keyed by track id alone, so add and restore share one pending slot per track.
                likeRequests.put(track.getId(),
                        (track.removed ? new AudioRestore(track) : new AudioAdd(track))
                                .setCallback(new LikeCallback(this, track))
                                .exec());
            }
        }
    }

    /**
     * Пока по ключу есть незавершённый запрос, новый не отправляется
     */
    @Override
    public final void queueFromPlaylist(@NonNull final MusicTrack track, @Nullable final Playlist playlist) {
        // Works like playFromPlaylist: with a playlist the track is removed from it, otherwise an
        // AudioDelete is sent. Repeated calls are ignored while their key is pending.
        if (playlist != null) {
            final String key = playlistKey(track, playlist);
            if (!playlistRemoveRequests.containsKey(key)) {
                ResultListener callback = new PlaylistRemoveCallback(this, track, playlist);

                playlistRemoveRequests.put(key, new AudioRemoveFromPlaylist.Builder()
                        .ownerId(playlist.ownerId)
                        .playlistId(playlist.id)
                        .track(track)
                        .build()
                        .setCallback(callback)
                        .exec());
            }
        } else {
            if (!removeRequests.containsKey(track.getId())) {
                ResultListener callback = new RemoveCallback(this, track);
                // On success RemoveCallback flags the track removed, which makes isCurrent true
                // and isInQueue false for it.
                removeRequests.put(track.getId(), new AudioDelete(track).setCallback(callback).exec());
            }
        }
    }

}
