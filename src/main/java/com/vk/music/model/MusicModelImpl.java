/*
 * Backs one owner's music page. It loads tracks, playlists and header text in pages, keeps them in
 * a data container, and tells registered AudioModelListener observers when they change. All
 * loading goes through loadTracks, which allows one request at a time: reload fetches from the
 * start, loadMore appends, and onResume cancels a pending request. Playlist events from the
 * EventBus edit the held playlist list when they belong to this owner. Queue and player helper
 * state is saved, restored, resumed and paused through StateHelper, while the data container
 * itself goes to CacheManager.
 */
package com.vk.music.model;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.vk.common.cache.CacheManager;
import com.vk.music.dto.Playlist;
import com.vk.music.events.EventBus;
import com.vk.music.events.EventListener2;
import com.vk.music.events.PlaylistAddedEvent;
import com.vk.music.events.PlaylistInsertedEvent;
import com.vk.music.events.PlaylistRemovedEvent;
import com.vk.music.model.AudioModel.AudioModelListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.functions.Consumer;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.api.ViewAction;
import sova.api.ResultListener;
import sova.x.api.audio.AudioListRequest;
import sova.x.api.audio.AudioPageRequest;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.AudioPlayerState;
import sova.x.auth.AuthSession;
import sova.x.data.UserNotification;
import sova.x.data.VKList;
import sova.x.mods.audio.AudioMod;

public final class MusicModelImpl extends ObservableModel<AudioModelListener> implements AudioModel {
  /**
   * Holds title, subtitle, description, playlists, tracks and hasMore; restoreState replaces the
   * whole object with the cached one.
   */
  MusicModelDataContainer dataContainer = new MusicModelDataContainer();

  /**
   * The last load failure; onResult clears it and onError sets it to the ApiError.
   */
  @Nullable
  ViewAction error;

  @NonNull
  private final PlayerModel queue;

  @NonNull
  private final PlayerController playerHelper;

  @NonNull
  private final EventListener2<PlaylistAddedEvent> trackUpdateListener = new EventListener2<PlaylistAddedEvent>() {
    @Override
    public final void onEvent(@NonNull final PlaylistAddedEvent playlistAddedEvent) {
      // getTrackCount() returns ownerId, so events for another owner's playlist, or any event
      // before playlists have loaded, are ignored.
      if (MusicModelImpl.this.getTrackCount() != playlistAddedEvent.playlist.ownerId || dataContainer.playlists == null) {
        return;
      }

      // Only a playlist already in the list is swapped in place, found through Playlist equality;
      // a playlist not in the list is dropped without notifying.
      final int i = dataContainer.playlists.indexOf(playlistAddedEvent.playlist);
      if (i != -1) {
        dataContainer.playlists.set(i, playlistAddedEvent.playlist);
        notifyObservers(new Notifier<AudioModelListener>() {
          @Override
          public final void notifyObserver(@NonNull AudioModelListener o) {
            o.onPlaylistAdded(playlistAddedEvent.playlist);
          }
        });
      }
    }
  };

  @NonNull
  private final EventListener2<PlaylistInsertedEvent> trackAddListener = new EventListener2<PlaylistInsertedEvent>() {
    @Override
    public final void onEvent(@NonNull final PlaylistInsertedEvent playlistInsertedEvent) {
      if (MusicModelImpl.this.getTrackCount() != playlistInsertedEvent.playlist.ownerId || dataContainer.playlists == null) {
        return;
      }
      // New playlists go first, at index 0, with no check for one already present.
      dataContainer.playlists.add(0, playlistInsertedEvent.playlist);
      notifyObservers(new Notifier<AudioModelListener>() {
        @Override
        public final void notifyObserver(@NonNull AudioModelListener o) {
          o.onPlaylistAdded(playlistInsertedEvent.playlist);
        }
      });
    }
  };

  @NonNull
  private final EventListener2<PlaylistRemovedEvent> trackRemoveListener = new EventListener2<PlaylistRemovedEvent>() {
    @Override
    public final void onEvent(@NonNull final PlaylistRemovedEvent playlistRemovedEvent) {
      if (MusicModelImpl.this.getTrackCount() != playlistRemovedEvent.playlist.ownerId || dataContainer.playlists == null) {
        return;
      }

      // Observers hear of the removal only when the list actually held the playlist.
      if (dataContainer.playlists.remove(playlistRemovedEvent.playlist)) {
        notifyObservers(new Notifier<AudioModelListener>() {
          @Override
          public final void notifyObserver(@NonNull AudioModelListener o) {
            o.onPlaylistRemoved(playlistRemovedEvent.playlist);
          }
        });
      }
    }
  };

  /**
   * The request in flight. While it is non-null, loadTracks returns at once, so at most one load
   * runs; onResult clears it and onError may leave it set.
   */
  ApiRequest2 loadRequest;

  /**
   * Filled only from a first page (offset 0) and not part of the cached data container.
   */
  @Nullable
  ArrayList<UserNotification> notifications;

  private String searchQuery;

  /**
   * Count of tracks loaded so far, used as the next loadMore offset and as the reload page size.
   */
  int offset;
  private AudioPlayerState player;

  private final int ownerId;

  @Override
  public final void addListener(@NonNull AudioModelListener listener) {
    super.addObserver(listener);
  }

  @Override
  public final void removeListener(@NonNull AudioModelListener listener) {
    super.removeObserver(listener);
  }

  @NonNull
  @Override
  public final AudioPlayerState getPlayer() {
    // The current user's own page always uses MY_STATE. Otherwise a state passed to the
    // constructor wins, then the sign of ownerId picks PREVIEW_STATE or USER_STATE, each tied to
    // this owner and subtitle.
    if (AuthSession.isCurrentUser(ownerId)) {
      return AudioPlayerState.MY_STATE;
    } else if (player != null) {
      return player.forOwner(ownerId, dataContainer.subtitle);
    } else if (ownerId < 0) {
      return AudioPlayerState.PREVIEW_STATE.forOwner(ownerId, dataContainer.subtitle);
    } else {
      return AudioPlayerState.USER_STATE.forOwner(ownerId, dataContainer.subtitle);
    }
  }

  /**
   * Registers the three playlist listeners as soon as the model exists; their events are ignored
   * until playlists is non-null.
   */
  MusicModelImpl(int ownerId) {
    this.ownerId = ownerId;
    this.queue = new PlayerModelImpl();
    this.playerHelper = new PlayerHelperImpl();

    EventBus.register(PlaylistAddedEvent.class, trackUpdateListener);
    EventBus.register(PlaylistInsertedEvent.class, trackAddListener);
    EventBus.register(PlaylistRemovedEvent.class, trackRemoveListener);
  }

  public MusicModelImpl(int ownerId, String title, String description, @Nullable AudioPlayerState player) {
    this(ownerId);
    this.dataContainer.title = title;
    this.dataContainer.description = description;
    this.player = player;
  }

  @Override
  @NonNull
  public final Bundle saveState() {
    Bundle extra = new Bundle();
    StateHelper.saveStates(extra, queue, playerHelper);
    // dataContainer goes to CacheManager under a key for its owner, not into the Bundle. Instances
    // for the same owner share that slot, so the last one saved overwrites the others.
    CacheManager.put("MUSIC_MODEL_IMPL_CACHE_KEY" + ownerId, dataContainer);
    return extra;
  }

  @Override
  public final void restoreState(@NonNull final Bundle extra) {
    CacheManager.<MusicModelDataContainer>load("MUSIC_MODEL_IMPL_CACHE_KEY" + ownerId, true)
        .subscribe(new Consumer<List<MusicModelDataContainer>>() {
          @Override
          public void accept(List<MusicModelDataContainer> cached) throws Exception {
            // The container was put as a list of one; nothing is cached before the first save.
            if (cached.isEmpty()) {
              return;
            }
            dataContainer = cached.get(0);

            // Queue and helper state are restored only after a cached container was found; with an
            // empty cache the Bundle is not read.
            StateHelper.restoreStates(extra, queue, playerHelper);
          }
        });
  }

  @Override
  public final void onResume() {
    // Dropping the pending request lifts the block in loadTracks, including a request left set by
    // onError.
    if (loadRequest != null) {
      loadRequest.cancel();
      loadRequest = null;
    }
    StateHelper.resumeAll(queue, playerHelper);
  }

  @Override
  public final int getTrackCount() {
    return this.ownerId;
  }

  @Override
  public final boolean isShuffleable() {
    // True when any one of title, subtitle or description is empty.
    return TextUtils.isEmpty(dataContainer.title) || TextUtils.isEmpty(dataContainer.subtitle) || TextUtils.isEmpty(dataContainer.description);
  }

  @Override
  @Nullable
  public final String getTitle() {
    return dataContainer.title;
  }

  @Override
  public final String getSubtitle() {
    return dataContainer.description;
  }

  @Override
  @NonNull
  public final List<Playlist> getPlaylists() {
    // Before playlists load, callers get an empty immutable list instead of null.
    if (dataContainer.playlists == null) return Collections.emptyList();
    return dataContainer.playlists;
  }

  @Override
  @Nullable
  public final List<MusicTrack> getTracks() {
    return dataContainer.tracks;
  }

  @Override
  @Nullable
  public final List<UserNotification> getNotifications() {
    return notifications;
  }

  @Override
  @NonNull
  public final Playlist resolvePlaylist(@NonNull Playlist playlist) {
    return playlist.copy();
  }

  @Override
  public final boolean hasMore() {
    return dataContainer.hasMore;
  }

  @Override
  public final boolean isEditable() {
    return AuthSession.isCurrentUser(ownerId);
  }

  @Override
  public final void reload() {
    // Refetches everything loaded so far in one page. After a first page and two loadMore calls
    // offset is 300, so this asks for offset 0 and count 300; with nothing loaded it asks for 100.
    loadTracks(true, true, 0, offset != 0 ? offset : 100);
  }

  @Override
  public final void loadMore() {
    // Next page of 100 after the tracks already held, without header info or playlists.
    loadTracks(false, false, offset, 100);
  }

  private void loadTracks(final boolean updateInfo, final boolean updatePlaylists, final int offset, final int count) {
    // A second call while a request is pending is dropped, not queued.
    if (loadRequest != null) {
      return;
    }
    loadRequest = new AudioPageRequest.Builder(ownerId)
        .withInfo(updateInfo)
        .withPlaylists(updatePlaylists)
        .playlistLimit(12)
        .offset(offset)
        .count(count)
        .forCurrentUser(AuthSession.isCurrentUser(ownerId))
        .build().setCallback(new ResultListener<AudioPageRequest.AudioResponse>() {

          @Override
          public void onResult(AudioPageRequest.AudioResponse response) {
            loadRequest = null;
            error = null;
            // Empty fields in the response keep the values already held, so a page without header
            // text does not blank the title.
            if (updateInfo) {
              if (!TextUtils.isEmpty(response.title)) {
                dataContainer.title = response.title;
              }

              if (!TextUtils.isEmpty(response.subtitle)) {
                dataContainer.subtitle = response.subtitle;
              }

              if (!TextUtils.isEmpty(response.description)) {
                dataContainer.description = response.description;
              }
            }
            if (updatePlaylists) {
              // firstPlaylist is put in front of the other playlists, creating the list if the
              // response had none; with neither, playlists becomes null.
              if (response.firstPlaylist != null) {
                if (response.playlists == null) {
                  response.playlists = new VKList<>();
                }
                response.playlists.add(0, response.firstPlaylist);
              }
              dataContainer.playlists = response.playlists;
            }
            // A page from offset 0 replaces tracks and notifications outright and reports
            // onDataChanged; later pages append and report onTracksAppended.
            if (offset == 0) {
              // A first page sets hasMore from whether it returned any tracks.
              dataContainer.hasMore = !response.tracks.isEmpty();

              // The next loadMore starts right after this page; a reload of 300 sets offset to
              // 300.
              MusicModelImpl.this.offset = count;
              dataContainer.tracks = response.tracks;
              notifications = response.notifications;

              notifyObservers(new Notifier<AudioModelListener>() {
                @Override
                public void notifyObserver(@NonNull AudioModelListener musicModelListener) {
                  musicModelListener.onDataChanged(MusicModelImpl.this);
                }
              });
            } else {
              dataContainer.hasMore = !response.tracks.isEmpty();
              // An empty page ends paging and leaves offset unchanged; a non-empty one moves it
              // on, so offset 100 plus count 100 gives 200.
              if (dataContainer.hasMore) {
                MusicModelImpl.this.offset = offset + count;

                dataContainer.tracks.addAll(response.tracks);
              }

              // Observers get onTracksAppended even for an empty page, with an empty list.
              notifyObservers(new Notifier<AudioModelListener>() {
                @Override
                public void notifyObserver(@NonNull AudioModelListener musicModelListener) {
                  musicModelListener.onTracksAppended(MusicModelImpl.this, response.tracks);
                }
              });
            }
          }

          @Override
          public void onError(ApiRequest2.ApiError error) {
            MusicModelImpl.this.error = error;
            // When AudioMod handles the failure with saved data, loadRequest stays set
            if (!AudioMod.loadSaved(MusicModelImpl.this)) {
              loadRequest = null;
            }

            // Observers get onDataChanged on failure too and can read the failure from getError().
            notifyObservers(new Notifier<AudioModelListener>() {
              @Override
              public void notifyObserver(@NonNull AudioModelListener musicModelListener) {
                musicModelListener.onDataChanged(MusicModelImpl.this);
              }
            });
          }
        }).exec();
  }

  /** The page shows these tracks (the ones saved on the device, see AudioMod.loadSaved) as its whole list. */
  public final void setSavedTracks(@NonNull List<? extends MusicTrack> tracks) {
    // A copy of the given list becomes the tracks, and hasMore false ends paging.
    dataContainer.tracks = new ArrayList<>(tracks);
    dataContainer.hasMore = false;
  }

  @Nullable
  @Override
  public final ViewAction getError() {
    return error;
  }

  @NonNull
  @Override
  public final PlayerModel getTrackModel() {
    return queue;
  }

  @Override
  public final void playAll(Context context) {
    List<MusicTrack> tracks = dataContainer.tracks;
    // If more pages exist or nothing is loaded, the first 200 tracks come from the server and play
    // in server order; otherwise the loaded tracks are shuffled.
    if (dataContainer.hasMore || tracks == null || tracks.isEmpty()) {
      new AudioListRequest(ownerId)
          .offset(0)
          .count(200)
          .build()
          .setCallback(new ApiCallback2<VKList<MusicTrack>>(context) {
            @Override
            public final void onSuccess(@Nullable VKList<MusicTrack> musicTrackVKList) {
              // A null or empty result starts nothing.
              if (musicTrackVKList == null || musicTrackVKList.isEmpty()) {
                return;
              }
              getTrackModel().play(null, musicTrackVKList, getPlayer());
            }
          })
          .exec();
    } else {
      // Shuffling a copy keeps dataContainer.tracks in page order.
      ArrayList<MusicTrack> list = new ArrayList<>(tracks);

      Collections.shuffle(list);

      queue.play(null, list, getPlayer());
    }
  }

  @Override
  @NonNull
  public final PlayerController getPlaylistModel() {
    return playerHelper;
  }

  @Override
  public final boolean isSearchAvailable() {
    return true;
  }

  @Override
  @Nullable
  public final String getNextFrom() {
    return searchQuery;
  }

  @Override
  public final void onPause() {
    // super.onPause runs before the queue and player helper are paused.
    super.onPause();

    StateHelper.pauseAll(queue, playerHelper);
  }
}
