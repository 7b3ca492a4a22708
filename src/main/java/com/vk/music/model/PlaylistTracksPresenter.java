/*
 * Loads the tracks of one playlist, chosen by owner id, playlist id and type, keeps them with
 * paging state, and runs playlist-level actions: follow or unfollow, delete, add tracks, play in
 * order or shuffled, and a download launch. Loading, following, deleting and adding each keep
 * their pending request in a separate field and return early while it is set, so a second call is
 * ignored while one is in flight. Callbacks update playlist, tracks or offset and then notify
 * every registered AudioModelListener through notifyObservers. The player listener and event-bus
 * subscription added in the constructor are removed in onResume, which also cancels a pending
 * load.
 */
package com.vk.music.model;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.core.util.AppContextHolder;
import com.vk.music.dto.Playlist;
import com.vk.music.dto.PlaylistLink;
import com.vk.music.events.Event2;
import com.vk.music.events.EventBus;
import com.vk.music.events.EventListener2;
import com.vk.music.events.PlaylistAddedEvent;
import com.vk.music.stats.MusicStats;
import com.vk.music.utils.BoomHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import sova.x.R;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.api.ViewAction;
import sova.x.api.audio.AudioListRequest;
import sova.x.api.audio.DeletePlaylistRequest;
import sova.x.api.audio.FollowPlaylistRequest;
import sova.x.api.audio.AudioAddToPlaylist;
import sova.x.api.audio.PlaylistTracks;
import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.AudioPlayerState;
import sova.x.audio.player.SavedTrack;
import sova.x.auth.AuthSession;
import sova.x.data.VKList;
import sova.app.utils.L;

public final class PlaylistTracksPresenter
  extends ObservableModel<AudioModel2.AudioModelListener>
  implements AudioModel2
{
  /**
   * Sent with the track page, audio list and follow requests and passed to the download launch;
   * getPlayer uses the accessKey of the loaded playlist instead.
   */
  private final String accessKey;
  private BoomHelper boomHelper = new BoomHelper();
  /**
   * Pending delete request; while non-null, pause returns at once. Only its error callback sets it
   * back to null.
   */
  private ApiRequest2 audiosRequest;
  /**
   * Whether another page may follow. It is set false by the saved-tracks path and by an empty
   * page, returned by isPlaying, and read by attach to choose between fetching and shuffling.
   */
  boolean canLoadMore = true;
  /**
   * Registered with tracksCache in the constructor; only the track-added callback does anything,
   * the others are empty.
   */
  private final PlayerController.PlayerListener tracksListener = new PlayerController.PlayerListener()
  {
    @Override
    public final void onTrackStarted(@NonNull MusicTrack track) {}
    
    @Override
    public final void onPlaylistTrackAdded(@NonNull Playlist addedPlaylist, @NonNull MusicTrack track)
    {
      // Matches by Playlist.equals and acts only once tracks are loaded: the stored playlist is
      // replaced by the incoming instance and the track is dropped from the local list.
      if ((addedPlaylist.equals(PlaylistTracksPresenter.this.playlist)) && (PlaylistTracksPresenter.this.tracks != null))
      {
        PlaylistTracksPresenter.this.playlist = addedPlaylist;
        PlaylistTracksPresenter.this.tracks.remove(track);
      }
    }
    
    @Override
    public final void onPlaybackProgress(@NonNull ViewAction action) {}
    
    @Override
    public final void onPlaylistLoaded(@NonNull Playlist loadedPlaylist) {}
    
    @Override
    public final void onTrackChanged(@NonNull MusicTrack track) {}
    
    @Override
    public final void onPlayerStateChanged(@NonNull ViewAction action) {}
    
    @Override
    public final void onPlaybackStopped(@NonNull ViewAction action) {}
    
    @Override
    public final void onPlaybackError(@NonNull ViewAction action) {}
  };
  
  /**
   * Set from the load result when updateOwner is true, or to the signed-in user's name on the
   * saved-tracks path; returned by getTitle.
   */
  String ownerName;
  
  private final int playlistType;
  /**
   * Message of the last failed track load, set only in the load error callback and returned by
   * getSource; a later successful load does not clear it.
   */
  String nextFrom;
  
  /**
   * Start position of the next page, that is how many tracks have been requested so far; a reload
   * from 0 sets it to the requested count and each non-empty page adds its count.
   */
  int offset;
  /**
   * Pending track load; while non-null, loadTracks returns at once. The saved-tracks path stores a
   * placeholder request so the same guard applies there.
   */
  ApiRequest2 loadRequest;
  private final PlayerModel playlistCache;
  Playlist playlist;
  ArrayList<MusicTrack> tracks;
  private final int playlistId;
  /**
   * Pending follow or unfollow request started by stop.
   */
  ApiRequest2 linkRequest;
  private final PlayerController tracksCache;
  private AudioPlayerState player;
  /**
   * Pending add-tracks request started by setQueue.
   */
  ApiRequest2 shuffleRequest;
  private final int ownerId;
  
  /**
   * Handles PlaylistAddedEvent from the EventBus: when its playlist has the same id as the loaded
   * one, that playlist is replaced and onUpdated fires; with no playlist loaded, the event is
   * ignored.
   */
  private final EventListener2<PlaylistAddedEvent> playlistListener = new EventListener2()
  {
    @Override
    public final void onEvent(Event2 event)
    {
      PlaylistAddedEvent addedEvent = (PlaylistAddedEvent) event;
      if (PlaylistTracksPresenter.this.playlist == null || PlaylistTracksPresenter.this.playlist.getId() != addedEvent.playlist.getId()) {
        return;
      }
      PlaylistTracksPresenter.this.playlist = addedEvent.playlist;
      PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
      {
        @Override
        public final void notifyObserver(Object listener)
        {
          ((AudioModel2.AudioModelListener)listener).onUpdated();
        }
      });
    }
  };
  
  @Override
  public final void addListener(@NonNull AudioModel2.AudioModelListener listener)
  {
    super.addObserver(listener);
  }
  
  @Override
  public final void removeListener(@NonNull AudioModel2.AudioModelListener listener)
  {
    super.removeObserver(listener);
  }
  
  /**
   * Creates both helper models fresh and registers tracksListener and playlistListener, which stay
   * registered until onResume removes them. playlist and player may be null; getPlayer then falls
   * back to owner-based states.
   */
  public PlaylistTracksPresenter(int ownerId, int playlistId, int playlistType, @Nullable Playlist playlist, String accessKey, @Nullable AudioPlayerState player)
  {
    this.ownerId = ownerId;
    this.playlistId = playlistId;
    this.playlistType = playlistType;
    this.playlist = playlist;
    this.accessKey = accessKey;
    this.player = player;
    this.playlistCache = new PlayerModelImpl();
    this.tracksCache = new PlayerHelperImpl();
    this.tracksCache.addListener(this.tracksListener);
    EventBus.subscribe(PlaylistAddedEvent.class, this.playlistListener);
  }
  
  /**
   * Picks the player state in priority order: the supplied player, else Own for the signed-in
   * owner, Group for a negative owner id, Other otherwise. With no supplied player and an owner id
   * of -5 that is not the current user, this gives Group.
   */
  @Override
  public final AudioPlayerState getPlayer()
  {
    String playlistKey;
    if (this.playlist == null) {
      playlistKey = null;
    } else {
      playlistKey = this.playlist.accessKey;
    }
    if (this.player != null) {
      return this.player.create(this.playlistId, playlistKey, this.ownerId);
    }
    if (AuthSession.isCurrentUser(this.ownerId)) {
      return AudioPlayerState.Own.create(this.playlistId, playlistKey, this.ownerId);
    }
    if (this.ownerId < 0) {
      return AudioPlayerState.Group.create(this.playlistId, playlistKey, this.ownerId);
    }
    return AudioPlayerState.Other.create(this.playlistId, playlistKey, this.ownerId);
  }
  
  /**
   * Stores paging, owner name, playlist and loaded tracks under fixed keys that restoreState reads
   * back, plus the helpers' own states. Pending requests and nextFrom are not stored, so a
   * restored instance has no in-flight work and no error text.
   */
  @Override
  @NonNull
  public final Bundle saveState()
  {
    Bundle bundle = new Bundle();
    bundle.putInt("offset", this.offset);
    bundle.putBoolean("canLoadMore", this.canLoadMore);
    bundle.putString("owner", this.ownerName);
    bundle.putParcelable("playlist", this.playlist);
    bundle.putParcelableArrayList("music", this.tracks);
    StateHelper.saveStates(bundle, this.playlistCache, this.tracksCache);
    return bundle;
  }
  
  /**
   * Keys must match saveState. A bundle without them leaves tracks and playlist null and offset 0,
   * and attach then fetches from the server.
   */
  @Override
  public final void restoreState(@NonNull Bundle bundle)
  {
    this.offset = bundle.getInt("offset");
    this.canLoadMore = bundle.getBoolean("canLoadMore");
    this.ownerName = bundle.getString("owner");
    this.playlist = ((Playlist)bundle.getParcelable("playlist"));
    this.tracks = bundle.getParcelableArrayList("music");
    StateHelper.restoreStates(bundle, this.playlistCache, this.tracksCache);
  }
  
  /**
   * Undoes the constructor's registrations and cancels a pending track load before resuming both
   * helpers. Clearing loadRequest lets a later load start, and from then on playlist-added events
   * and player track additions no longer change this instance.
   */
  @Override
  public final void onResume()
  {
    this.tracksCache.removeListener(this.tracksListener);
    EventBus.unsubscribe(PlaylistAddedEvent.class, this.playlistListener);
    if (this.loadRequest != null) {
      this.loadRequest.cancel();
      this.loadRequest = null;
    }
    StateHelper.resumeAll(this.playlistCache, this.tracksCache);
  }
  
  @Override
  public final int getOwnerId()
  {
    return this.ownerId;
  }
  
  /**
   * True only when the owner is the signed-in user.
   */
  @Override
  public final boolean isShuffled()
  {
    return AuthSession.isCurrentUser(this.ownerId);
  }
  
  @Override
  public final String getTitle()
  {
    return this.ownerName;
  }
  
  @Override
  @Nullable
  public final Playlist getPlaylist()
  {
    return this.playlist;
  }
  
  @Override
  @Nullable
  public final List<MusicTrack> getQueue()
  {
    return this.tracks;
  }
  
  @Override
  public final int getPosition()
  {
    return this.offset;
  }
  
  /**
   * Returns canLoadMore, the paging flag.
   */
  @Override
  public final boolean isPlaying()
  {
    return this.canLoadMore;
  }
  
  /**
   * Reloads from position 0 with as many tracks as were already requested, so the list keeps its
   * size: 100 the first time, 200 after one extra page (offset 200). Both owner name and playlist
   * are refreshed.
   */
  @Override
  public final void next()
  {
    int count = 100;
    if (this.offset != 0) {
      count = this.offset;
    }
    loadTracks(true, true, 0, count);
  }
  
  /**
   * Asks for the next 100 tracks after offset without refreshing owner or playlist; with offset
   * 200 this covers positions 200 to 299.
   */
  @Override
  public final void previous()
  {
    loadTracks(false, false, this.offset, 100);
  }
  
  /**
   * One path for a full reload (startOffset 0) and for appending a page; updateOwner and
   * updatePlaylist choose which metadata the result overwrites. Offset 0 ends in onStarted or
   * onLoadError, and any other offset ends in onQueueLoaded or onLoadMoreError.
   */
  private void loadTracks(final boolean updateOwner, final boolean updatePlaylist, final int startOffset, final int count)
  {
    if (this.loadRequest != null) {
      return;
    }
    // Type 2 is the locally saved tracks playlist, read from the device instead of the API
    if (this.playlistType == 2)
    {
      this.loadRequest = new ApiRequest2<>("");
      // Reads saved tracks on the io scheduler and handles them on the main thread, where all
      // fields are written; a null result becomes an empty list.
      io.reactivex.Observable.fromCallable(new Callable()
      {
        @Override
        public final Object call()
          throws Exception
        {
          List<SavedTrack> savedTracks = AudioFacade.getSavedTracks();
          if (savedTracks != null)
          {
            ArrayList result = new ArrayList<>();
            result.addAll(savedTracks);
            return result;
          }
          return new ArrayList<>();
        }
      }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer()
      {
        @Override
        public final void accept(Object value)
          throws Exception
        {
          ArrayList savedTracks = (ArrayList) value;
          PlaylistTracksPresenter.this.loadRequest = null;
          if (updateOwner) {
            PlaylistTracksPresenter.this.ownerName = AuthSession.getCurrent().getName();
          }
          PlaylistTracksPresenter.this.tracks = savedTracks;
          // All saved tracks arrive at once, so paging stops, and a local Playlist with a resource
          // title, owned by the current user, replaces any loaded one; offset is left unchanged.
          PlaylistTracksPresenter.this.canLoadMore = false;
          PlaylistTracksPresenter.this.playlist = new Playlist(AppContextHolder.appContext.getString(R.string.music_saved_playlist), AuthSession.getCurrent().getUserId(), 2);
          if (startOffset == 0)
          {
            PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
            {
              @Override
              public final void notifyObserver(Object listener)
              {
                ((AudioModel2.AudioModelListener)listener).onStarted();
              }
            });
            return;
          }
          // A page request on this path has nothing new to add, so observers receive an empty
          // list.
          PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
          {
            @Override
            public final void notifyObserver(Object listener)
            {
              ((AudioModel2.AudioModelListener)listener).onQueueLoaded(PlaylistTracksPresenter.this, new ArrayList());
            }
          });
        }
      });
      return;
    }
    this.loadRequest = new PlaylistTracks.Builder(this.playlistId, this.ownerId).setUpdateOwner(updateOwner).setUpdatePlaylist(updatePlaylist).setOffset(startOffset).setCount(count).setAccessKey(this.accessKey).build().setCallback(new ResultListener()
    {
      @Override
      public final void onError(final ApiRequest2.ApiError error)
      {
        PlaylistTracksPresenter.this.loadRequest = null;
        L.d("vk", error.toString());
        // Kept so getSource can report it.
        PlaylistTracksPresenter.this.nextFrom = error.message;
        if (startOffset == 0)
        {
          PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
          {
            @Override
            public final void notifyObserver(Object listener)
            {
              ((AudioModel2.AudioModelListener)listener).onLoadError(PlaylistTracksPresenter.this, error);
            }
          });
          return;
        }
        PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
        {
          @Override
          public final void notifyObserver(Object listener)
          {
            ((AudioModel2.AudioModelListener)listener).onLoadMoreError(error);
          }
        });
      }
      
      @Override
      public final void onResult(Object result)
      {
        final PlaylistTracks.Result tracksResult = (PlaylistTracks.Result) result;
        PlaylistTracksPresenter.this.loadRequest = null;
        if (updateOwner) {
          PlaylistTracksPresenter.this.ownerName = tracksResult.ownerName;
        }
        if (updatePlaylist) {
          PlaylistTracksPresenter.this.playlist = tracksResult.playlist;
        }
        if (startOffset == 0)
        {
          // The AND keeps paging off once it was turned off, so a reload alone never turns it back
          // on; an empty first page also turns it off.
          PlaylistTracksPresenter.this.canLoadMore = PlaylistTracksPresenter.this.canLoadMore & !tracksResult.tracks.isEmpty();
          // Offset becomes the requested count even when fewer tracks come back.
          PlaylistTracksPresenter.this.offset = count;
          PlaylistTracksPresenter.this.tracks = tracksResult.tracks;
        }
        else
        {
          // An empty page stops paging and leaves offset and tracks as they were; a non-empty page
          // moves offset by count, for example 100 + 100 = 200, and appends. tracks must already
          // hold a list here.
          PlaylistTracksPresenter.this.canLoadMore = !tracksResult.tracks.isEmpty();
          if (PlaylistTracksPresenter.this.canLoadMore)
          {
            PlaylistTracksPresenter.this.offset = (startOffset + count);
            PlaylistTracksPresenter.this.tracks.addAll(tracksResult.tracks);
          }
        }
        if (startOffset == 0)
        {
          PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
          {
            @Override
            public final void notifyObserver(Object listener)
            {
              ((AudioModel2.AudioModelListener)listener).onStarted();
            }
          });
          return;
        }
        // Observers receive only the new page, not the whole list.
        PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
        {
          @Override
          public final void notifyObserver(Object listener)
          {
            ((AudioModel2.AudioModelListener)listener).onQueueLoaded(PlaylistTracksPresenter.this, tracksResult.tracks);
          }
        });
      }
    }).exec();
  }
  
  /**
   * Toggles following. With no link, it follows through FollowPlaylistRequest and stores the
   * returned link; otherwise it deletes the linked copy by the link's ids and clears the link.
   * Either success fires onFollowChanged and either failure fires onFollowError. playlist must be
   * non-null, because its link is read without a check.
   */
  @Override
  public final void stop()
  {
    if (this.linkRequest != null) {
      return;
    }
    if (this.playlist.link == null)
    {
      this.linkRequest = new FollowPlaylistRequest(this.playlistId, this.ownerId, this.accessKey).setCallback(new ResultListener()
      {
        @Override
        public final void onError(final ApiRequest2.ApiError error)
        {
          PlaylistTracksPresenter.this.linkRequest = null;
          L.d("vk", error.toString());
          PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
          {
            @Override
            public final void notifyObserver(Object listener)
            {
              ((AudioModel2.AudioModelListener)listener).onFollowError(error);
            }
          });
        }
        
        @Override
        public final void onResult(Object result)
        {
          PlaylistLink link = (PlaylistLink) result;
          PlaylistTracksPresenter.this.linkRequest = null;
          PlaylistTracksPresenter.this.playlist.link = link;
          PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
          {
            @Override
            public final void notifyObserver(Object listener)
            {
              ((AudioModel2.AudioModelListener)listener).onFollowChanged();
            }
          });
        }
      }).exec();
      return;
    }
    this.linkRequest = new DeletePlaylistRequest(this.playlist.link.playlistId, this.playlist.link.ownerId).setCallback(new ResultListener()
    {
      @Override
      public final void onError(final ApiRequest2.ApiError error)
      {
        PlaylistTracksPresenter.this.linkRequest = null;
        L.d("vk", error.toString());
        PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
        {
          @Override
          public final void notifyObserver(Object listener)
          {
            ((AudioModel2.AudioModelListener)listener).onFollowError(error);
          }
        });
      }
      
      @Override
      public final void onResult(Object result)
      {
        PlaylistTracksPresenter.this.linkRequest = null;
        PlaylistTracksPresenter.this.playlist.link = null;
        PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
        {
          @Override
          public final void notifyObserver(Object listener)
          {
            ((AudioModel2.AudioModelListener)listener).onFollowChanged();
          }
        });
      }
    }).exec();
  }
  
  /**
   * True when the loaded playlist has a link, which stop sets and clears.
   */
  @Override
  public final boolean isRepeating()
  {
    return (this.playlist != null) && (this.playlist.link != null);
  }
  
  /**
   * True for any loaded playlist whose type is not 2, and false when none is loaded.
   */
  @Override
  public final boolean isLoading()
  {
    return (this.playlist != null) && (this.playlist.type != 2);
  }
  
  @Override
  public final void attach(@NonNull Context context)
  {
    // While more pages may exist or nothing is loaded, it fetches the first 200 tracks and plays
    // them in server order; an empty or null result plays nothing.
    if ((this.canLoadMore) || (this.tracks == null) || (this.tracks.isEmpty()))
    {
      AudioListRequest audioGet = new AudioListRequest(this.ownerId);
      audioGet.param("playlist_id", this.playlistId);
      audioGet = audioGet.offset(0).count(200);
      audioGet.param("access_key", this.accessKey);
      audioGet.build().setCallback(new ApiCallback2(context)
      {
        @Override
        public final void onSuccess(Object result)
        {
          VKList list = (VKList) result;
          if ((list != null) && (!list.isEmpty())) {
            PlaylistTracksPresenter.this.getPlayerModel().play(null, list, PlaylistTracksPresenter.this.getPlayer());
          }
        }
      }).execute();
      return;
    }
    // The full list is already loaded here, so a copy is shuffled and tracks keeps its order.
    ArrayList shuffled = new ArrayList<>(this.tracks);
    Collections.shuffle(shuffled);
    this.playlistCache.play(null, shuffled, getPlayer());
  }
  
  /**
   * Deletes the playlist. For type 2 there is no server call: AudioFacade.prepareQueue gets an
   * empty array and onPlaylistDeleted fires at once.
   */
  @Override
  public final void pause()
  {
    if (this.audiosRequest != null) {
      return;
    }
    if ((this.playlist != null) && (this.playlist.type == 2))
    {
      AudioFacade.prepareQueue(new String[0]);
      notifyObservers(new ObservableModel.Notifier()
      {
        @Override
        public final void notifyObserver(Object listener)
        {
          ((AudioModel2.AudioModelListener)listener).onPlaylistDeleted(PlaylistTracksPresenter.this);
        }
      });
      return;
    }
    // Server deletion uses the constructor's ids, not the playlist link.
    this.audiosRequest = new DeletePlaylistRequest(this.playlistId, this.ownerId).setCallback(new ResultListener()
    {
      @Override
      public final void onError(final ApiRequest2.ApiError error)
      {
        PlaylistTracksPresenter.this.audiosRequest = null;
        L.d("vk", error.toString());
        PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
        {
          @Override
          public final void notifyObserver(Object listener)
          {
            ((AudioModel2.AudioModelListener)listener).onDeleteError(error);
          }
        });
      }
      
      @Override
      public final void onResult(Object result)
      {
        PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
        {
          @Override
          public final void notifyObserver(Object listener)
          {
            ((AudioModel2.AudioModelListener)listener).onPlaylistDeleted(PlaylistTracksPresenter.this);
          }
        });
      }
    }).exec();
  }
  
  /**
   * Adds the given tracks to this playlist on the server and fires onAttachError on failure.
   */
  @Override
  public final void setQueue(@NonNull final List<MusicTrack> list)
  {
    if (this.shuffleRequest != null) {
      return;
    }
    AudioAddToPlaylist.Builder builder = new AudioAddToPlaylist.Builder();
    Iterator<MusicTrack> iterator = list.iterator();
    while (iterator.hasNext()) {
      builder.track(iterator.next());
    }
    builder.ownerId(this.ownerId);
    builder.playlistId(this.playlistId);
    this.shuffleRequest = builder.build().setCallback(new ResultListener()
    {
      @Override
      public final void onError(final ApiRequest2.ApiError error)
      {
        PlaylistTracksPresenter.this.shuffleRequest = null;
        L.d("vk", error.toString());
        PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
        {
          @Override
          public final void notifyObserver(Object listener)
          {
            ((AudioModel2.AudioModelListener)listener).onAttachError(error);
          }
        });
      }
      
      @Override
      public final void onResult(Object result)
      {
        AudioAddToPlaylist.Result addResult = (AudioAddToPlaylist.Result) result;
        PlaylistTracksPresenter.this.shuffleRequest = null;
        PlaylistTracksPresenter.this.playlist = addResult.playlist;
        // New ids are applied by position only when the server returns one per track, e.g. 3
        // tracks and 3 ids; any other count keeps the old ids.
        if (addResult.trackIds.length == list.size())
        {
          int i = 0;
          for (MusicTrack track : list)
          {
            track.replaceId(track.id, addResult.trackIds[i]);
            i++;
          }
        }
        // Merges into the loaded list. Tracks already present are removed from the argument list
        // itself, so it must support Iterator.remove. New tracks are inserted at index 0, so
        // adding [A, B] leaves B, A ahead of the old tracks. Observers then get the argument list
        // holding only the inserted tracks; with tracks null, the list passes on unchanged.
        if (PlaylistTracksPresenter.this.tracks != null)
        {
          Iterator<MusicTrack> trackIterator = list.iterator();
          while (trackIterator.hasNext())
          {
            MusicTrack track = trackIterator.next();
            if (PlaylistTracksPresenter.this.tracks.contains(track))
            {
              trackIterator.remove();
            }
            else
            {
              PlaylistTracksPresenter.this.tracks.add(0, track);
            }
          }
        }
        PlaylistTracksPresenter.this.notifyObservers(new ObservableModel.Notifier()
        {
          @Override
          public final void notifyObserver(Object listener)
          {
            ((AudioModel2.AudioModelListener)listener).onQueueUpdated(PlaylistTracksPresenter.this, list);
          }
        });
      }
    }).exec();
  }
  
  /**
   * The same model that attach plays through.
   */
  @Override
  @NonNull
  public final PlayerModel getPlayerModel()
  {
    return this.playlistCache;
  }
  
  @Override
  @NonNull
  public final PlayerController getTrackActions()
  {
    return this.tracksCache;
  }
  
  /**
   * Last load error message, or null until a load fails.
   */
  @Override
  @Nullable
  public final String getSource()
  {
    return this.nextFrom;
  }
  
  @Override
  public final void detach(Context context)
  {
    // The download popup is shown only when it was not shown before, but the launch happens in
    // both cases.
    if (AuthSession.getCurrent().isBoomEnabled())
    {
      if (!AuthSession.getCurrent().isBoomPopupShown()) {
        MusicStats.showDownloadPopup(this.player);
      }
      // The launch receives the constructor's ids and access key, not the loaded playlist.
      this.boomHelper.launch(context, this.playlistId, this.ownerId, this.accessKey, BoomHelper.From.PLAYLIST);
    }
  }
  
  /**
   * Runs the base onPause first, then pauses both helpers.
   */
  @Override
  public final void onPause()
  {
    super.onPause();
    StateHelper.pauseAll(this.playlistCache, this.tracksCache);
  }
}
