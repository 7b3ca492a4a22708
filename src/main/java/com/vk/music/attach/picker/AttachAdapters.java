/*
 * Builds the list sections that the picker screens put on the host's shared list: a selectable
 * track section tied to the host's selected-track collection, plus single-view sections for the
 * paging footer, an error with retry, the empty text and a loader. Track selection lives in the
 * host, so a row click changes the host's collection as well as the row's checkbox.
 */
package com.vk.music.attach.picker;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.music.view.adapter.IdProvider;
import com.vk.music.view.adapter.ItemAdapter;
import com.vk.music.view.adapter.ItemViewHolder;
import com.vk.music.view.adapter.FooterAdapter;
import com.vk.music.view.adapter.TrackCheckBinder;

import sova.x.R;
import sova.x.audio.MusicTrack;
import sova.x.functions.Action2;
import sova.x.functions.ViewFactory;

final class AttachAdapters {

    @NonNull
    static ItemAdapter<MusicTrack> createTrackSection(@NonNull LayoutInflater inflater, @NonNull final BaseAttachFragment.Host host, int viewType) {
        // Each row uses music_audio_item5. The viewType lets two track sections sit in one merged
        // adapter as distinct types; the search screen uses 2 and 3.
        return new ItemAdapter.AdapterBuilder<MusicTrack>(inflater)
                .setLayout(R.layout.music_audio_item5)
                .setViewCreated(new ItemViewHolder.ViewHolderBuilder.ViewCreatedListener() {

                    @Override
                    public final void onViewCreated(View view) {
                        // The checkbox is stored in the row's tag once, when the row is created,
                        // so the click listener below can reach it without a lookup on every
                        // click.
                        view.setTag(view.findViewById(R.id.audio_checkbox));
                    }

                })
                .setBinder(new TrackCheckBinder(host.getSelectedTracks()))
                .setClickListener(new ItemViewHolder.ItemClickListener() {
                    @Override
                    public final void onClick2(@NonNull View view, @NonNull Object item, int pos) {
                        final MusicTrack track = (MusicTrack) item;
                        // A row click takes a selected track out of the host's selection and
                        // puts any other in, and toggles the row's checkbox to match. A row with
                        // no tagged checkbox only changes the selection.
                        if (host.isTrackSelected(track)) {
                            host.getSelectedTracks().remove(track);
                        } else {
                            host.getSelectedTracks().add(track);
                        }
                        final View checkBox = (View) view.getTag();
                        if (checkBox != null) {
                            checkBox.performClick();
                        }
                    }
                })
                .setViewType(viewType)
                .setIdProvider(new IdProvider() {
                    @Override
                    public final long getId(@NonNull Object item) {
                        return ((MusicTrack) item).getUniqueId();
                    }
                })
                .build();
    }

    /**
     * The paging footer uses music_footer_loading, and the caller picks its view type (the search
     * screen passes 4).
     */
    @NonNull
    static FooterAdapter createFooterSection(@NonNull LayoutInflater inflater, int viewType) {
        return new FooterAdapter(inflater, R.layout.music_footer_loading, viewType);
    }

    @NonNull
    static FooterAdapter createErrorSection(@NonNull LayoutInflater inflater, @NonNull Action2 retryAction) {
        // The error section has a fixed view type of 0. Its view comes from ErrorViewFactory,
        // whose retry button runs retryAction.
        return new FooterAdapter(new ErrorViewFactory(inflater, retryAction), 0);
    }

    @NonNull
    static FooterAdapter createEmptySection(@NonNull final LayoutInflater inflater) {
        return new FooterAdapter(new ViewFactory() {
            @Override
            public final Object create(Object root) {
                final ViewGroup viewGroup = (ViewGroup) root;
                // The view is inflated without attaching it to the parent, and its text is
                // replaced with the empty-playlist string.
                final View view = inflater.inflate(R.layout.appkit_empty, viewGroup, false);
                final TextView textView = (TextView) view.findViewById(R.id.empty_text);
                textView.setText(R.string.music_playlist_empty_text);
                return view;
            }
        }, 0);
    }

    @NonNull
    static FooterAdapter createLoaderSection(@NonNull LayoutInflater inflater) {
        // The loader has view type 0, like the error and empty sections. The search screen sets
        // each of these on the host by itself rather than inside its merged adapter.
        return new FooterAdapter(inflater, R.layout.music_loader, 0);
    }

}
