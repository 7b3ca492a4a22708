/*
 * Applies one AudioSearch page to its AudioListModel: offset 0 replaces the track list, any other
 * offset appends to it and splits only the new page by owner. In every case it clears the pending
 * request, marks the model loaded, drops the cached split lists and picks a notifier by offset.
 */
package com.vk.music.model;

import java.util.ArrayList;

import sova.api.ApiRequest2.ApiError;
import sova.api.ResultListener;
import sova.x.audio.MusicTrack;
import sova.x.data.VKList;

final class TrackLoadCallback implements ResultListener {

    final AudioListModel model;
    final int offset;

    TrackLoadCallback(AudioListModel model, int offset) {
        this.model = model;
        this.offset = offset;
    }

    @Override
    public final void onResult(Object result) {
        final VKList<MusicTrack> list = (VKList<MusicTrack>) result;

        model.searchRequest = null;
        if (!model.loaded) model.loaded = true;
        model.localTracks = null;
        model.globalTracks = null;
        ArrayList<MusicTrack> localTracks = null, globalTracks = null;
        if (offset == 0) {
            model.tracks = list;
        } else {
            model.tracks.addAll(list);
            localTracks = new ArrayList<>();
            globalTracks = new ArrayList<>();
            AudioListModel.partitionTracks(list, localTracks, globalTracks);
        }
        // A page under 100 items marks the end, e.g. 100 returned keeps loading possible while 37
        // sets full.
        model.full = list.size() < 100;

        if (offset == 0) {
            model.notifyObservers(new NotifyLoaded(this));
        } else {
            model.notifyObservers(new NotifyTracksSplit(this, localTracks, globalTracks));
        }
    }

    @Override
    public final void onError(ApiError error) {
        model.searchRequest = null;
        error.toString();

        if (offset == 0) {
            model.notifyObservers(new NotifyError(this, error));
        } else {
            model.notifyObservers(new NotifyErrorLocal(this, error));
        }
    }
}
