/*
 * Defines the playback controls a music model exposes: start a track now or queue it, either with
 * a Context and play callback or tagged with its source playlist, and check whether a track can
 * play, is current or is queued. MusicModelImpl saves, restores, resumes and pauses it through
 * StateHelper. Listeners register for PlayerListener events.
 */
package com.vk.music.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.music.dto.Playlist;

import sova.api.ViewAction;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.MediaPlayerHelperI;

public interface PlayerController extends StatefulModel {
  void play(@NonNull MusicTrack track);

  void playWithContext(@NonNull MusicTrack track, @NonNull Context context, MediaPlayerHelperI.PlayCallback cb);

  void playFromPlaylist(@NonNull MusicTrack track, @Nullable Playlist playlist);

  void queueWithContext(@NonNull MusicTrack track, @NonNull Context context, MediaPlayerHelperI.PlayCallback cb);

  void queueFromPlaylist(@NonNull MusicTrack track, @Nullable Playlist playlist);

  boolean canPlay(@NonNull MusicTrack track);

  boolean isCurrent(@Nullable MusicTrack track);

  boolean isInQueue(@Nullable MusicTrack track);

  @Nullable
  MusicTrack getCurrentTrack();

  void removeTrack(@NonNull MusicTrack track);
  
  void addListener(@NonNull PlayerListener listener);
  
  void removeListener(@NonNull PlayerListener listener);
  
  /**
   * Callbacks for track starts and changes, playlist loads and additions, and playback errors,
   * progress, state changes and stops.
   */
  interface PlayerListener {
    void onTrackStarted(@NonNull MusicTrack track);
    void onTrackChanged(@NonNull MusicTrack track);

    void onPlaylistLoaded(@NonNull Playlist playlist);
    void onPlaylistTrackAdded(@NonNull Playlist playlist, @NonNull MusicTrack musicTrack);

    void onPlaybackError(@NonNull ViewAction viewAction);
    void onPlaybackProgress(@NonNull ViewAction viewAction);
    void onPlayerStateChanged(@NonNull ViewAction viewAction);
    void onPlaybackStopped(@NonNull ViewAction viewAction);
  }
}
