/*
 * Holds a paged list of playlists fetched through a PlaylistLoader and keeps it in step with
 * app-wide playlist events. Pages are requested by reload and loadMore, which both go through
 * loadPage. Only one page request runs at a time, tracked in request, and its callback updates
 * playlists, offset and canLoadMore before notifying PlaylistRepository.Listener observers. Follow
 * and delete requests are keyed by playlistKey, so a playlist has at most one of each in flight.
 * The three event-bus listeners registered in the constructor change playlists directly, and
 * onResume unregisters them.
 */
package com.vk.music.model;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.music.dto.Playlist;
import com.vk.music.dto.PlaylistLink;
import com.vk.music.events.EventBus;
import com.vk.music.events.EventListener2;
import com.vk.music.events.PlaylistAddedEvent;
import com.vk.music.events.PlaylistInsertedEvent;
import com.vk.music.events.PlaylistRemovedEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.api.audio.DeletePlaylistRequest;
import sova.x.api.audio.FollowPlaylistRequest;
import sova.x.auth.AuthSession;
import sova.x.data.VKList;
import sova.app.utils.L;

public final class PlaylistModel extends ObservableModel<PlaylistRepository.Listener> implements PlaylistRepository {
    /**
     * Starts true; a first-page result ANDs it with the page being non-empty, so that path can
     * keep it true or drop it to false but never raise it.
     */
    boolean                     canLoadMore     = true;
    /**
     * Message of the most recent failed page load; a later successful load does not clear it.
     */
    @Nullable
    String                      errorText;

    /**
     * Count of items the loaded pages have covered; loadMore starts the next page here, and reload
     * refetches this many from 0.
     */
    int                         offset;
    /**
     * Null until the first page arrives or state is restored; each event listener skips its work
     * while it is null.
     */
    ArrayList<Playlist>         playlists;

    @NonNull
    private final PlaylistLoader<VKList<Playlist>> loader;
    private final boolean       groupByOwner;
    private String              sectionId;
    private final boolean       cacheable;
    private final boolean       editable;

    /**
     * The page request in flight, or null; loadPage will not start another while this is set.
     */
    ApiRequest2                 request;
    /**
     * Pending FollowPlaylistRequest per playlistKey, used to drop repeat removePlaylist calls for
     * the same playlist until it answers.
     */
    Map<String, ApiRequest2>    linkRequests    = new HashMap<>();
    /**
     * Pending DeletePlaylistRequest per playlistKey, used the same way by updatePlaylist.
     */
    Map<String, ApiRequest2>    deleteRequests  = new HashMap<>();

    /**
     * Each listener is built with this model, so all three share its playlists, offset and
     * canLoadMore fields.
     */
    private final EventListener2<PlaylistAddedEvent> addEventListener = new PlaylistAddedListener(this);
    private final EventListener2<PlaylistInsertedEvent> insertEventListener = new PlaylistInsertedListener(this);
    private final EventListener2<PlaylistRemovedEvent> removeEventListener = new PlaylistRemovedListener(this);

    /**
     * Collects constructor options; any option not set keeps the Java default of false or null,
     * while the loader must be given up front.
     */
    public static final class Builder {
        private final PlaylistLoader<VKList<Playlist>> loader;
        private boolean groupByOwner;
        private String sectionId;
        private boolean cacheable;
        private boolean editable;

        public Builder(PlaylistLoader<VKList<Playlist>> loader) {
            this.loader = loader;
        }

        public final Builder setGroupByOwner(boolean groupByOwner) {
            this.groupByOwner = groupByOwner;
            return this;
        }

        public final Builder setSectionId(String sectionId) {
            this.sectionId = sectionId;
            return this;
        }

        public final Builder setCacheable(boolean cacheable) {
            this.cacheable = cacheable;
            return this;
        }

        public final Builder setEditable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public final PlaylistModel build() { return new PlaylistModel(this); }
    }

    @Override
    public final void addListener(@NonNull PlaylistRepository.Listener l) {
        super.addObserver(l);
    }

    @Override
    public final void removeListener(@NonNull PlaylistRepository.Listener l) {
        super.removeObserver(l);
    }

    /**
     * Joins id and owner id, for example id 5 owned by 7 gives "5_7", so equal ids under different
     * owners stay distinct keys.
     */
    static String playlistKey(@NonNull Playlist playlist) {
        return playlist.id + "_" + playlist.ownerId;
    }


    private PlaylistModel(Builder builder) {
        loader = builder.loader;
        groupByOwner = builder.groupByOwner;
        sectionId = builder.sectionId;
        cacheable = builder.cacheable;
        editable = builder.editable;

        // Registration happens at construction, so the model receives events at once; onResume is
        // where they are unregistered.
        EventBus.register(PlaylistAddedEvent.class, addEventListener);
        EventBus.register(PlaylistInsertedEvent.class, insertEventListener);
        EventBus.register(PlaylistRemovedEvent.class, removeEventListener);
    }

    @NonNull
    @Override
    public final Bundle saveState() {
        // Only paging state and the list are saved; errorText and pending requests are not kept.
        Bundle bundle = new Bundle();
        bundle.putBoolean("canLoadMore", canLoadMore);
        bundle.putInt("offset", offset);
        bundle.putParcelableArrayList("playlists", playlists);
        return bundle;
    }


    @Override
    public final void restoreState(@NonNull Bundle savedState) {
        canLoadMore = savedState.getBoolean("canLoadMore");
        offset = savedState.getInt("offset");
        // getParcelableArrayList returns null when the key is absent, which the event listeners
        // then treat as nothing loaded.
        playlists = savedState.getParcelableArrayList("playlists");
    }

    @Override
    public final void onResume() {
        // Unregisters all three event listeners and cancels the page request; pending follow and
        // delete requests keep running.
        EventBus.unregister(PlaylistAddedEvent.class, addEventListener);
        EventBus.unregister(PlaylistInsertedEvent.class, insertEventListener);
        EventBus.unregister(PlaylistRemovedEvent.class, removeEventListener);
        if (request != null) request.cancel();
        // A cancelled request never calls back, so it is cleared here for the next load.
        request = null;
    }

    @Nullable
    @Override
    public final List<Playlist> getPlaylists() {
        return playlists;
    }

    @NonNull
    @Override
    public final Playlist addPlaylist(@NonNull Playlist pl) {
        // Returns a copy and leaves playlists unchanged.
        return pl.copy();
    }

    @Override
    public final String getTitle() {
        return sectionId;
    }

    @Override
    public final boolean isFollowed(@NonNull Playlist playlist) {
        // Returns false for the current user's own playlist or one that already has a followLink.
        // For a playlist with an original, it returns true only when that original belongs to
        // someone else; otherwise it returns true.
        if (AuthSession.isCurrentUser(playlist.ownerId)) return false;
        if (playlist.followLink != null) return false;
        if (playlist.original != null) return !AuthSession.isCurrentUser(playlist.original.ownerId);
        return true;
    }

    @Override
    public final boolean isLoading() {
        return canLoadMore;
    }

    @Override
    public final boolean isEditable(@NonNull Playlist playlist) {
        return AuthSession.isCurrentUser(playlist.ownerId);
    }

    @Override
    public final boolean hasMore() {
        return editable;
    }

    @Override
    public final void removePlaylist(@NonNull final Playlist pl) {
        // A second call for the same playlist while its follow request is pending returns without
        // sending another.
        if (linkRequests.containsKey(playlistKey(pl))) return;
        linkRequests.put(playlistKey(pl), new FollowPlaylistRequest(pl.id, pl.ownerId, pl.accessKey)
                .setCallback(new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        linkRequests.remove(playlistKey(pl));
                        // Stores the link on the caller's Playlist object itself, which makes
                        // isFollowed return false for it from then on.
                        pl.followLink = (PlaylistLink) result;
                        notifyObservers(new Notifier() {
                            @Override public void notifyObserver(Object listener) {
                                ((Listener) listener).onLoadFinished();
                            }
                        });
                    }

                    @Override
                    public void onError(final ApiRequest2.ApiError error) {
                        // The key is removed on failure too, so a later call can retry.
                        linkRequests.remove(playlistKey(pl));
                        L.d(error);
                        notifyObservers(new Notifier() {
                            @Override
                            public void notifyObserver(Object listener) {
                                ((Listener) listener).onFollowError(error);
                            }
                        });
                    }
                }).exec());
    }

    @Override
    public final void updatePlaylist(@NonNull final Playlist pl) {
        // A repeat call while this playlist's delete request is pending is ignored.
        if (deleteRequests.containsKey(playlistKey(pl))) return;
        deleteRequests.put(playlistKey(pl), new DeletePlaylistRequest(pl.id, pl.ownerId)
                .setCallback(new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        deleteRequests.remove(playlistKey(pl));
                        // Drops the playlist from the loaded list, matched by equals, before
                        // observers are told.
                        playlists.remove(pl);
                        notifyObservers(new Notifier() {
                            @Override public void notifyObserver(Object listener) {
                                ((Listener) listener).onPlaylistAdded(pl);
                            }
                        });
                    }

                    @Override
                    public void onError(final ApiRequest2.ApiError error) {
                        deleteRequests.remove(playlistKey(pl));
                        L.d(error);
                        notifyObservers(new Notifier() {
                            @Override
                            public void notifyObserver(Object listener) {
                                ((Listener) listener).onDeleteError(error);
                            }
                        });
                    }
                }).exec());
    }

    @Override
    public final boolean isEmpty() {
        return cacheable;
    }

    @Nullable
    @Override
    public final String getError() {
        return errorText;
    }

    @Override
    public final void reload() {
        // Refetches everything loaded so far as one page from 0, or 20 items if nothing was
        // loaded: with offset 60 it asks for 60 items from 0.
        loadPage(0, offset > 0 ? offset : 20);
    }

    @Override
    public final void loadMore() {
        // Asks for the next 20 items after offset; ignored while a page request is running.
        loadPage(offset, 20);
    }

    private void loadPage(final int from, final int count) {
        // A call made during a running request is dropped, not queued.
        if (request != null) return;
        this.request = loader.load(from, count).setCallback(new ResultListener() {
            @Override
            public final void onResult(Object result) {
                final VKList<Playlist> list = (VKList<Playlist>) result;
                // Cleared before notifying, so a listener reacting to the result can start the
                // next page.
                request = null;
                // A first page replaces the list and sets offset to the requested count, not the
                // size returned: a reload asking for 60 that gets 45 still leaves offset at 60.
                if (from == 0) {
                    canLoadMore = canLoadMore & !list.isEmpty();
                    offset = count;
                    playlists = list;
                } else {
                    // On a later page, an empty result ends paging and leaves offset and the list
                    // unchanged. A non-empty one advances offset by count, for example from 20 to
                    // 40, even if fewer came back.
                    canLoadMore = !list.isEmpty();
                    if (canLoadMore) {
                        offset = from + count;
                        playlists.addAll(list);
                    }
                }

                // First-page results are announced through onLoadStarted, later pages through
                // onPlaylistsLoaded with only the new items.
                if (from == 0) {
                    notifyObservers(new Notifier() {
                        @Override
                        public void notifyObserver(Object listener) {
                            ((Listener) listener).onLoadStarted();
                        }
                    });
                } else {
                    notifyObservers(new Notifier() {
                        @Override
                        public void notifyObserver(Object listener) {
                            ((Listener) listener).onPlaylistsLoaded(PlaylistModel.this, list);
                        }
                    });
                }
            }

            @Override
            public final void onError(final ApiRequest2.ApiError error) {
                // Cleared so the same page can be asked for again.
                request = null;
                L.d(error);
                errorText = error.message;
                // Failures are routed like results, with onLoadError for the first page and
                // onLoadMoreError for later ones; the list and offset stay as they were.
                if (from == 0) {
                    notifyObservers(new Notifier() {
                        @Override
                        public void notifyObserver(Object listener) {
                            ((Listener) listener).onLoadError(PlaylistModel.this, error);
                        }
                    });
                } else {
                    notifyObservers(new Notifier() {
                        @Override
                        public void notifyObserver(Object listener) {
                            ((Listener) listener).onLoadMoreError(error);
                        }
                    });
                }
            }
        }).exec();
    }

    /**
     * Supplies the request for count playlists starting at from; loadPage attaches its callback
     * and executes it.
     */
    public interface PlaylistLoader<T> {
        ApiRequest2<T> load(int from, int count);
    }
}
