/*
 * Declares a paged, observable collection of playlists that also follows the StatefulModel
 * contract it extends. Callers register a Listener, start reload or loadMore, and read the current
 * list, the error text and the loading, emptiness and more-pages flags. Single playlists are
 * added, updated or removed through the same interface, and each playlist can be asked whether it
 * is editable or followed.
 */
package com.vk.music.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.music.dto.Playlist;

import java.util.List;

import sova.api.ViewAction;

public abstract interface PlaylistRepository
  extends StatefulModel
{
  public abstract void addListener(@NonNull Listener listener);
  
  @NonNull
  public abstract Playlist addPlaylist(@NonNull Playlist playlist);
  
  public abstract String getTitle();
  
  public abstract boolean hasMore();
  
  public abstract boolean isEditable(@NonNull Playlist playlist);

  public abstract boolean isFollowed(@NonNull Playlist playlist);
  

  public abstract boolean isEmpty();
  
  public abstract boolean isLoading();
  
  public abstract void loadMore();
  
  public abstract void removeListener(@NonNull Listener listener);
  
  public abstract void removePlaylist(@NonNull Playlist playlist);
  
  public abstract void reload();
  
  public abstract void updatePlaylist(@NonNull Playlist playlist);
  
  /**
   * Null is allowed, as is the playlist list below.
   */
  @Nullable
  public abstract String getError();
  
  @Nullable
  public abstract List<Playlist> getPlaylists();
  
  /**
   * Callbacks cover list loading (start, finish, loaded pages, errors) and per-playlist changes,
   * and the error callbacks receive a ViewAction rather than an exception.
   */
  public static abstract interface Listener
  {
    public abstract void onLoadFinished();

    public abstract void onLoadError(@NonNull PlaylistRepository repository, @NonNull ViewAction error);
    
    public abstract void onLoadStarted();
    
    public abstract void onPlaylistAdded(@NonNull Playlist playlist);

    public abstract void onPlaylistRemoved(@NonNull Playlist playlist);

    public abstract void onPlaylistUpdated(@NonNull Playlist playlist);
    
    public abstract void onPlaylistError(@NonNull Playlist playlist);
    
    public abstract void onPlaylistsLoaded(@NonNull PlaylistRepository repository, @NonNull List<Playlist> playlists);
    
    public abstract void onFollowError(@NonNull ViewAction error);
    
    public abstract void onDeleteError(@NonNull ViewAction error);
    
    public abstract void onLoadMoreError(@NonNull ViewAction error);
  }
}
