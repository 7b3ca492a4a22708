/*
 * Holds the editable state of one playlist: title, description, thumbnail and an ordered track
 * list, plus side lists of tracks toggled by addTrack and tracks put in front by setTracks. When
 * the playlist is null the model stands for a new one and isLoading returns true. refresh pages
 * tracks in from the server 100 at a time, and reset sends the whole edited playlist back. Each of
 * the two keeps its pending request in a field, so a second call is ignored until the callback
 * clears it. Results reach registered MusicModelListeners through notifyObservers, and saveState
 * and restoreState carry every field across a Bundle.
 */
package com.vk.music.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.core.util.CollectionUtils;
import com.vk.dto.music.Thumb;
import com.vk.music.dto.Playlist;
import com.vk.music.model.MusicModel;
import com.vk.music.model.ObservableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.api.audio.PlaylistEditor;
import sova.x.api.audio.PlaylistTracks;
import sova.x.audio.MusicTrack;
import sova.x.auth.AuthSession;
import sova.app.utils.L;

final class EditPlaylistModel extends ObservableModel<MusicModel.MusicModelListener> implements MusicModel
{
    /**
     * Starts true and is cleared for a new playlist or when refresh gets an empty page; isEditing
     * returns it.
     */
    boolean canLoadMore;
    /**
     * Non-null only while a track page request is in flight; refresh does nothing while it is set,
     * and both callbacks and onResume clear it.
     */
    ApiRequest2 audioLoadRequest;
    private String description;
    /**
     * Tracks toggled by addTrack and returned by getAllTracks; reset drops them from audioTracks
     * before saving.
     */
    private ArrayList<MusicTrack> removedTracks;
    private Playlist playlist;
    /**
     * Non-null while a save started by reset is pending, and reset returns early while it is set.
     */
    ApiRequest2 saveRequest;
    /**
     * Server offset of the next page refresh asks for; it moves up by 100 after each non-empty
     * page.
     */
    int offset;
    private String title;
    /**
     * Tracks inserted by setTracks while a playlist exists; each one is also put at the front of
     * audioTracks.
     */
    private ArrayList<MusicTrack> attachedTracks;
    private Thumb photoUrl;
    /**
     * Ordered track list that setRange reorders and reset sends; null when built for an existing
     * playlist without a list, until the first non-empty page arrives.
     */
    ArrayList<MusicTrack> audioTracks;

    @Override
    public final void addListener(@NonNull MusicModel.MusicModelListener listener)
    {
        super.addObserver(listener);
    }

    @Override
    public final void removeListener(@NonNull MusicModel.MusicModelListener listener)
    {
        super.removeObserver(listener);
    }

    /**
     * offset is where the next refresh starts; with a playlist the given list is stored as is, not
     * copied, and for a new playlist photoUrl stays null.
     */
    EditPlaylistModel(@Nullable final Playlist playlist, int offset, @Nullable ArrayList<MusicTrack> audioTracks)
    {
        this.canLoadMore = true;
        this.removedTracks = new ArrayList<MusicTrack>();
        this.attachedTracks = new ArrayList<MusicTrack>();
        this.playlist = playlist;
        this.offset = offset;
        if (playlist != null)
        {
            this.title = playlist.title;
            this.description = playlist.description;
            this.photoUrl = playlist.thumb;
            this.audioTracks = audioTracks;
        }
        else
        {
            // A new playlist starts empty and has nothing to load
            this.title = "";
            this.description = "";
            this.audioTracks = new ArrayList<MusicTrack>();
            this.canLoadMore = false;
        }
    }

    @Override
    public final boolean isLoading() {
        // True exactly when the model holds no playlist; several methods switch on this to pick
        // audioTracks or attachedTracks.
        return this.playlist == null;
    }

    @Override
    @NonNull
    public final String getTitle() {
        return this.title;
    }

    @Override
    public final void setTitle(@NonNull final String title) {
        this.title = title;
    }

    @Override
    @NonNull
    public final String getSubtitle() {
        return this.description;
    }

    @Override
    public final void setSubtitle(@NonNull final String description) {
        this.description = description;
    }

    @Override
    @Nullable
    public final Thumb getThumb() {
        return this.photoUrl;
    }

    @Override
    @Nullable
    public final List<MusicTrack> getTracks() {
        return this.audioTracks;
    }

    @Override
    @NonNull
    public final Collection<MusicTrack> getAllTracks() {
        return this.removedTracks;
    }

    @Override
    @NonNull
    public final Collection<MusicTrack> getVisibleTracks() {
        // With no playlist every track is shown; otherwise only the tracks added by setTracks.
        if (this.isLoading()) {
            return this.audioTracks;
        }
        return this.attachedTracks;
    }

    @Override
    public final boolean addTrack(@NonNull final MusicTrack musicTrack) {
        // Toggles membership by equality: a second call with an equal track takes it out again and
        // returns false, so the result tells whether the track is now marked.
        if (this.removedTracks.contains(musicTrack)) {
            this.removedTracks.remove(musicTrack);
            return false;
        }
        this.removedTracks.add(musicTrack);
        return true;
    }

    @Override
    public final void reset() {
        // Only one save runs at a time; a call while one is pending is dropped, not queued.
        if (this.saveRequest != null) {
            return;
        }
        final PlaylistEditor.Builder setTracks = new PlaylistEditor.Builder();
        // With no playlist the request names only the current user as owner; otherwise it names
        // the existing playlist's owner and id.
        if (this.isLoading()) {
            setTracks.setOwnerId(AuthSession.getCurrent().getUserId());
        }
        else {
            setTracks.setOwnerId(this.playlist.ownerId).setPlaylistId(this.playlist.id);
        }
        // Tracks marked as removed are left out of the saved playlist
        if (this.audioTracks != null && !CollectionUtils.isEmpty(this.removedTracks)) {
            // removeAll trims audioTracks in place, so after this call getTracks no longer holds
            // the marked tracks, while removedTracks itself is kept.
            this.audioTracks.removeAll(this.removedTracks);
        }
        // Tracks are added in list order, so the order left by setRange swaps is the order that
        // gets sent.
        if (!CollectionUtils.isEmpty(this.audioTracks)) {
            final Iterator<MusicTrack> iterator = this.audioTracks.iterator();
            while (iterator.hasNext()) {
                setTracks.addTrack(iterator.next());
            }
        }
        this.saveRequest = setTracks
        .setTitle(this.title)
        .setDescription(this.description)
        .build()
        .setCallback(new ResultListener() {
            @Override
            public final void onResult(Object result) {
                final Playlist playlist2 = (Playlist) result;
                // Cleared before notifying, so a listener can start another save from inside its
                // callback.
                EditPlaylistModel.this.saveRequest = null;
                EditPlaylistModel.this.notifyObservers(new ObservableModel.Notifier() {
                    @Override
                    public final void notifyObserver(final Object musicModelListener) {
                        ((MusicModel.MusicModelListener) musicModelListener).onPlaylistChanged(EditPlaylistModel.this, playlist2);
                    }
                });
            }

            @Override
            public final void onError(ApiRequest2.ApiError apiError) {
                final ApiRequest2.ApiError apiError2 = apiError;
                // The error path clears the guard too, so reset can be called again after onError.
                EditPlaylistModel.this.saveRequest = null;
                L.d("vk", apiError2.toString());
                EditPlaylistModel.this.notifyObservers(new ObservableModel.Notifier() {
                    @Override
                    public final void notifyObserver(final Object musicModelListener) {
                        ((MusicModel.MusicModelListener) musicModelListener).onError(apiError2);
                    }
                });
            }
        })
        .exec();
    }

    @Override
    public final boolean isEditing() {
        return this.canLoadMore;
    }

    @Override
    public final void refresh() {
        // Captured before the request so the callback derives the next offset from the page that
        // was asked for, e.g. 200 becomes 300.
        final int offsetFinal = this.offset;
        if (this.audioLoadRequest != null) {
            return;
        }
        if (this.playlist == null) {
            L.d("vk", "EditPlaylistModelImpl: playlist must not be null");
            return;
        }
        // Loads the next page of 100 tracks
        this.audioLoadRequest = new PlaylistTracks.Builder(this.playlist.id, this.playlist.ownerId).setOffset(offsetFinal).setCount(100).build().setCallback(new ResultListener() {
            @Override
            public final void onResult(Object result2) {
                final PlaylistTracks.Result result = (PlaylistTracks.Result) result2;
                EditPlaylistModel.this.audioLoadRequest = null;
                // An empty page ends paging: offset and audioTracks stay as they are, but
                // listeners still get onTracksChanged with the empty list.
                EditPlaylistModel.this.canLoadMore = !result.tracks.isEmpty();
                if (EditPlaylistModel.this.canLoadMore) {
                    EditPlaylistModel.this.offset = offsetFinal + 100;
                    // audioTracks can be null when the model was built for a playlist without a
                    // track list.
                    if (EditPlaylistModel.this.audioTracks == null) {
                        EditPlaylistModel.this.audioTracks = new ArrayList<MusicTrack>();
                    }
                    EditPlaylistModel.this.audioTracks.addAll(result.tracks);
                }
                EditPlaylistModel.this.notifyObservers(new ObservableModel.Notifier() {
                    @Override
                    public final void notifyObserver(final Object musicModelListener) {
                        ((MusicModel.MusicModelListener) musicModelListener).onTracksChanged(EditPlaylistModel.this, result.tracks);
                    }
                });
            }

            @Override
            public final void onError(ApiRequest2.ApiError apiError) {
                final ApiRequest2.ApiError apiError2 = apiError;
                // A failure leaves offset unchanged, so the next refresh asks for the same page;
                // listeners get onRetry instead.
                EditPlaylistModel.this.audioLoadRequest = null;
                L.d("vk", apiError2.toString());
                EditPlaylistModel.this.notifyObservers(new ObservableModel.Notifier() {
                    @Override
                    public final void notifyObserver(final Object musicModelListener) {
                        ((MusicModel.MusicModelListener) musicModelListener).onRetry(apiError2);
                    }
                });
            }
        }).exec();
    }

    @Override
    public final boolean removeTrack(@NonNull final MusicTrack musicTrack) {
        // Only a membership test: with no playlist it checks audioTracks, otherwise only
        // attachedTracks, and it gives false when attachedTracks is null.
        return this.isLoading() ? this.audioTracks.contains(musicTrack) : (this.attachedTracks != null && this.attachedTracks.contains(musicTrack));
    }

    @Override
    public final void playTrack(@NonNull final MusicTrack musicTrack) {
        // With no playlist only audioTracks holds the track; otherwise it is removed from both
        // lists, and nothing is removed when attachedTracks is null.
        if (this.isLoading()) {
            this.audioTracks.remove(musicTrack);
        }
        else if (this.attachedTracks != null) {
            this.attachedTracks.remove(musicTrack);
            this.audioTracks.remove(musicTrack);
        }
    }

    @Override
    public final void setRange(final int n, final int n2) {
        // Out-of-range indexes are ignored silently: with 3 tracks, setRange(0, 3) leaves the list
        // unchanged, while setRange(0, 2) swaps the first and the last.
        if (n >= 0 && n < this.audioTracks.size() && n2 >= 0 && n2 < this.audioTracks.size()) {
            Collections.swap(this.audioTracks, n, n2);
        }
    }

    @Override
    public final void setTracks(@NonNull final List<MusicTrack> list) {
        if (list.isEmpty()) {
            return;
        }
        if (this.isLoading()) {
            // Each new track goes to index 0, so the input ends up reversed at the front: adding
            // [A, B] to [C] gives [B, A, C]; tracks already present are skipped.
            for (final MusicTrack musicTrack : list) {
                if (!this.audioTracks.contains(musicTrack)) {
                    this.audioTracks.add(0, musicTrack);
                }
            }
        }
        else {
            // attachedTracks can be null after restoreState, so it is created here before use.
            if (this.attachedTracks == null) {
                this.attachedTracks = new ArrayList<MusicTrack>();
            }
            for (final MusicTrack musicTrack2 : list) {
                if (!this.attachedTracks.contains(musicTrack2)) {
                    this.attachedTracks.add(0, musicTrack2);
                    this.audioTracks.add(0, musicTrack2);
                }
            }
        }
    }

    @Override
    @NonNull
    public final Bundle saveState() {
        final Bundle bundle;
        (bundle = new Bundle()).putBoolean("canLoadMore", this.canLoadMore);
        bundle.putInt("offset", this.offset);
        bundle.putString("title", this.title);
        bundle.putString("description", this.description);
        bundle.putParcelable("photoUrl", this.photoUrl);
        bundle.putParcelable("playlist", this.playlist);
        bundle.putParcelableArrayList("audio", this.audioTracks);
        bundle.putParcelableArrayList("removed", this.removedTracks);
        bundle.putParcelableArrayList("attached", this.attachedTracks);
        return bundle;
    }

    @Override
    public final void restoreState(@NonNull final Bundle bundle) {
        // A missing key reads as false, 0 or null, so a Bundle not written by saveState leaves the
        // lists null.
        this.canLoadMore = bundle.getBoolean("canLoadMore");
        this.offset = bundle.getInt("offset");
        this.title = bundle.getString("title");
        this.description = bundle.getString("description");
        this.photoUrl = (Thumb)bundle.getParcelable("photoUrl");
        this.playlist = (Playlist)bundle.getParcelable("playlist");
        this.audioTracks = bundle.getParcelableArrayList("audio");
        this.removedTracks = bundle.getParcelableArrayList("removed");
        this.attachedTracks = bundle.getParcelableArrayList("attached");
    }

    @Override
	public final void onResume() {
        // Cancels a pending page load and clears the guard so a later refresh can start; offset is
        // unchanged, so that page is asked for again.
        if (this.audioLoadRequest != null) {
            this.audioLoadRequest.cancel();
            this.audioLoadRequest = null;
        }
    }
}
