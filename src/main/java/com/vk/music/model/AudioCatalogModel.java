/*
 * Loads one catalog section's tracks page by page into a serializable container and tells
 * listeners when data is replaced, appended or fails to load. Both reload and loadMore go through
 * loadSection, and pendingRequest makes sure only one section request runs at a time. Each result
 * updates the container's title, offset, hasMore and tracks before listeners are notified. State
 * is kept in the shared cache under a fixed key rather than in the Bundle. playAll either shuffles
 * the tracks already held or fetches tracks from the server and plays them.
 */
package com.vk.music.model;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.common.cache.CacheManager;
import com.vk.music.dto.Playlist;
import com.vk.music.dto.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.functions.Consumer;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.api.audio.catalog.AudioSectionRequest;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.AudioPlayerState;
import sova.x.data.UserNotification;
import sova.x.data.VKList;
import sova.app.utils.L;

public final class AudioCatalogModel extends ObservableModel<AudioModel.AudioModelListener> implements AudioModel {
    /**
     * Holds the title, tracks, paging offset and hasMore flag. restoreState replaces the whole
     * object, so code must not keep a reference to an older container.
     */
    MusicModelCatalogBlockDataContainer container = new MusicModelCatalogBlockDataContainer();
    /**
     * Set to the error message whenever a load fails, and returned by getNextFrom.
     */
    String nextFrom;
    /**
     * Non-null while a section request is running. loadSection starts nothing while it is set.
     * Both callbacks and onResume set it back to null.
     */
    ApiRequest2 pendingRequest;
    private final PlayerModel trackModel;
    private final PlayerController playlistModel;
    private final Section section;

    @Override
    public final void addListener(@NonNull AudioModelListener musicModelListener) {
        super.addObserver(musicModelListener);
    }

    @Override
    public final void removeListener(@NonNull AudioModelListener musicModelListener) {
        super.removeObserver(musicModelListener);
    }

    public AudioCatalogModel(Section section) {
        this.section = section;
        this.trackModel = new PlayerModelImpl();
        this.playlistModel = new PlayerHelperImpl();
    }

    @Override
    public final AudioPlayerState getPlayer() {
        return AudioPlayerState.of(this.section.playerId);
    }

    @Override
    @NonNull
    public final Bundle saveState() {
        CacheManager cacheManager = CacheManager.INSTANCE;
        // Every instance writes to the same cache key, and the returned Bundle is empty. A later
        // restore reads from the cache, not from this Bundle.
        CacheManager.save("MUSIC_MODEL_CATALOG_BLOCK_CACHE_KEY", this.container);
        return new Bundle();
    }

    @Override
    public final void restoreState(@NonNull Bundle bundle) {
        CacheManager cacheManager = CacheManager.INSTANCE;
        // The Bundle argument is ignored. Whatever the cache returns for the key is cast and
        // replaces the current container.
        CacheManager.load("MUSIC_MODEL_CATALOG_BLOCK_CACHE_KEY", true).e(new Consumer<Object>() {
            @Override
            public final void accept(Object obj) throws Exception {
                AudioCatalogModel.this.container = (MusicModelCatalogBlockDataContainer) obj;
            }
        });
    }

    @Override
    public final void onResume() {
        // Cancels any request that is still running and clears the field, so the next reload or
        // loadMore is allowed to start a new one.
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }
        this.trackModel.onResume();
        this.playlistModel.onResume();
    }

    @Override
    @Nullable
    public final String getTitle() {
        return this.container.title;
    }

    @Override
    @NonNull
    public final List<Playlist> getPlaylists() {
        return Collections.emptyList();
    }

    @Override
    @Nullable
    public final List<MusicTrack> getTracks() {
        return this.container.tracks;
    }

    @Override
    public final boolean hasMore() {
        return this.container.hasMore;
    }

    @Override
    public final void reload() {
        // Fetches again from offset 0, with a count equal to everything loaded so far, so one page
        // restores all of it. For example, after two pages the offset is 200, so the reload asks
        // for 200 tracks. If nothing is loaded yet it asks for 100.
        int i = 100;
        if (this.container.offset != 0) {
            i = this.container.offset;
        }
        loadSection(true, 0, i);
    }

    @Override
    public final void loadMore() {
        // Asks for the next 100 tracks starting at the current offset. For example, at offset 100
        // this requests tracks 100 to 199.
        loadSection(false, this.container.offset, 100);
    }

    @Override
    @Nullable
    public final List<UserNotification> getNotifications() {
        return null;
    }

    @Override
    @NonNull
    public final PlayerModel getTrackModel() {
        return this.trackModel;
    }

    @Override
    @NonNull
    public final PlayerController getPlaylistModel() {
        return this.playlistModel;
    }

    @Override
    @Nullable
    public final String getNextFrom() {
        return this.nextFrom;
    }

    @Override
    public final String getSubtitle() {
        return null;
    }

    @Override
    public final boolean isSearchAvailable() {
        return false;
    }

    @Override
    public final boolean isShuffleable() {
        return true;
    }

    @Override
    public final boolean isEditable() {
        return false;
    }

    @Override
    @NonNull
    public final Playlist resolvePlaylist(@NonNull Playlist playlist) {
        return playlist;
    }

    // Shuffles the loaded tracks once the whole section is loaded; otherwise fetches its first 200 tracks.
    @Override
    public final void playAll(@NonNull Context context) {
        // Goes to the server when more pages remain or when no tracks are loaded. Only a section
        // that is fully loaded and not empty is shuffled locally.
        if (this.container.hasMore || this.container.tracks == null || this.container.tracks.isEmpty()) {
            AudioSectionRequest audioSectionRequest = new AudioSectionRequest(this.section.id, 0, 200);
            audioSectionRequest.toTracksRequest().prepare().setCallback(new ApiCallback2() {
                @Override
                public final void success(Object obj) {
                    VKList vKList = (VKList) obj;
                    if (vKList != null && !vKList.isEmpty()) {
                        // Starts playback at the first returned track, with the whole returned
                        // list as the queue on this section's player. A null or empty result plays
                        // nothing.
                        AudioCatalogModel.this.getTrackModel().play((MusicTrack) vKList.get(0), vKList, AudioCatalogModel.this.getPlayer());
                    }
                }
            }).withContext(context).exec();
            return;
        }
        // Shuffles a copy so the order of container.tracks, which the screen shows, stays the
        // same.
        ArrayList arrayList = new ArrayList(this.container.tracks);
        Collections.shuffle(arrayList);
        this.trackModel.play(null, arrayList, getPlayer());
    }

    @Override
    public final int getTrackCount() {
        return 0;
    }

    /**
     * z selects the reload path, which also takes the section title. i is the start offset and i2
     * the requested count. If a request is already running, the call does nothing and is not
     * queued.
     */
    private void loadSection(final boolean z, final int i, final int i2) {
        if (this.pendingRequest == null) {
            this.pendingRequest = new AudioSectionRequest(this.section.id, i, i2).toSectionRequest().setListener(new ResultListener() {
                @Override
                public final void onResult(Object obj) {
                    final Section section = (Section) obj;
                    AudioCatalogModel.this.pendingRequest = null;
                    if (z) {
                        AudioCatalogModel.this.container.title = section.title;
                    }
                    // A first-page result replaces the tracks and sets offset to the requested
                    // count, not the returned size. hasMore is ANDed with its old value, so an
                    // empty first page turns it off and it stays off on later reloads.
                    if (i == 0) {
                        AudioCatalogModel.this.container.hasMore = AudioCatalogModel.this.container.hasMore & !section.tracks.isEmpty();
                        AudioCatalogModel.this.container.offset = i2;
                        AudioCatalogModel.this.container.tracks = section.tracks;
                    } else {
                        // For a later page, an empty result sets hasMore to false and leaves
                        // offset and tracks unchanged. Otherwise offset moves by the requested
                        // count: a page at 100 with count 100 sets offset to 200.
                        AudioCatalogModel.this.container.hasMore = !section.tracks.isEmpty();
                        if (AudioCatalogModel.this.container.hasMore) {
                            AudioCatalogModel.this.container.offset = i + i2;
                            AudioCatalogModel.this.container.tracks.addAll(section.tracks);
                        }
                    }
                    // First-page results fire onDataChanged. Later pages fire onTracksAppended
                    // with only the new tracks, and this still happens when the page is empty.
                    if (i == 0) {
                        AudioCatalogModel.this.notifyObservers(new Notifier() {
                            @Override
                            public final void notifyObserver(Object obj) {
                                ((AudioModelListener) obj).onDataChanged(AudioCatalogModel.this);
                            }
                        });
                    } else {
                        AudioCatalogModel.this.notifyObservers(new Notifier() {
                            @Override
                            public final void notifyObserver(Object obj) {
                                ((AudioModelListener) obj).onTracksAppended(AudioCatalogModel.this, section.tracks);
                            }
                        });
                    }
                }

                @Override
                public final void onError(ApiRequest2.ApiError apiError) {
                    final ApiRequest2.ApiError apiError2 = apiError;
                    // Clears the running request, logs the error and keeps its message in nextFrom
                    // before telling listeners.
                    AudioCatalogModel.this.pendingRequest = null;
                    L.d("vk", apiError2.toString());
                    AudioCatalogModel.this.nextFrom = apiError2.message;
                    // A failure at offset 0 is reported as onLoadFailed, meaning the whole list
                    // could not load. A failure at a later offset goes to onError, so tracks
                    // already shown stay in place.
                    if (i == 0) {
                        AudioCatalogModel.this.notifyObservers(new Notifier() {
                            @Override
                            public final void notifyObserver(Object obj) {
                                ((AudioModelListener) obj).onLoadFailed(AudioCatalogModel.this, apiError2);
                            }
                        });
                    } else {
                        AudioCatalogModel.this.notifyObservers(new Notifier() {
                            @Override
                            public final void notifyObserver(Object obj) {
                                ((AudioModelListener) obj).onError(apiError2);
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
