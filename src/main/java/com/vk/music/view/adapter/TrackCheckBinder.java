/*
 * Adds a checkbox to the basic track row and checks it when the track is in the shared selection
 * collection at bind time.
 */
package com.vk.music.view.adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CheckBox;

import java.util.Collection;

import sova.x.R;
import sova.x.audio.MusicTrack;

public final class TrackCheckBinder extends TrackBinder {
    private final Collection<MusicTrack> selected;

    public TrackCheckBinder(@NonNull Collection<MusicTrack> selected) {
        this.selected = selected;
    }

    @Override
    @NonNull
    public final ViewList createHolder(@NonNull View itemView) {
        // The checkbox is fourth in the list, so bind reaches it right after super.bind reads the
        // first three.
        return super.createHolder(itemView)
                .add(itemView.findViewById(R.id.audio_checkbox));
    }

    @Override
    public final void bind(@NonNull ViewList viewList, @NonNull MusicTrack track, int position) {
        // Set in both cases, so a recycled row never keeps the previous item's check.
        super.bind(viewList, track, position);
        ((CheckBox) viewList.next()).setChecked(selected.contains(track));
    }
}
