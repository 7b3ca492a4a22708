/*
 * Binds one recommended section into a card. Each bind sets the title and rebuilds the track rows
 * from scratch, inflating one row per track. A single TrackPlayingBinder, created over the model's
 * queue, binds every row. Row taps and menu taps both go to the shared RecommendedModel. The
 * menu's actions go to the handler passed at construction.
 */
package com.vk.music.view.holders;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.music.dto.Section;
import com.vk.music.fragment.menu.ActionSheetFragment;
import com.vk.music.fragment.menu.TrackMenuFragment;
import com.vk.music.model.RecommendedModel;
import com.vk.music.view.adapter.TrackPlayingBinder;

import sova.app.utils.ActivityUtils;
import sova.ui.holder.BaseHolder;
import sova.x.R;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.AudioPlayerState;

/**
 * A recommended section: its title over its tracks. A tap plays the section from that track, a track's
 * menu button opens the track menu (its actions go to the page's handler).
 */
public final class SectionHolder extends BaseHolder<Section> {
    @NonNull private final RecommendedModel model;
    @NonNull private final ActionSheetFragment.ActionHandler<MusicTrack> menuListener;
    /**
     * Created once per holder and reused for every row of every bind, so all rows read the same
     * queue.
     */
    private final TrackPlayingBinder binder;
    private final TextView titleView;
    private final LinearLayout tracksView;

    /**
     * viewType is not read here; typeOf is the way to map a view type back to its Section.Type.
     */
    public SectionHolder(@NonNull ViewGroup parent, int viewType, @NonNull RecommendedModel model,
                         @NonNull ActionSheetFragment.ActionHandler<MusicTrack> menuListener) {
        super(R.layout.music_section, parent);
        this.model = model;
        this.menuListener = menuListener;
        this.binder = new TrackPlayingBinder(model.getQueue());
        titleView = findView(R.id.title);
        tracksView = findView(R.id.list);
    }

    /** The section type a view type (its ordinal) stands for. */
    @NonNull
    public static Section.Type typeOf(int viewType) {
        // The view type must be an ordinal of Section.Type; any number outside 0 to
        // values().length - 1 throws ArrayIndexOutOfBoundsException.
        return Section.Type.values()[viewType];
    }

    /** Shows the playback state again (which track plays). */
    public void refresh() {
        rebind2();
    }

    @Override
    public void bind(final Section section) {
        titleView.setText(section.title);
        // Old rows are removed first, so a recycled holder never keeps the previous section's
        // tracks; a section with null tracks shows only its title.
        tracksView.removeAllViews();
        if (section.tracks == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (int i = 0; i < section.tracks.size(); i++) {
            final MusicTrack track = section.tracks.get(i);
            View row = inflater.inflate(R.layout.music_audio_item1, tracksView, false);
            // Each inflated row gets its own binder holder and is bound with its track and its
            // index within this section.
            binder.bind(binder.createHolder(row), track, i);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both listeners capture the section and track of this bind, so each row plays
                    // or opens the menu for its own track.
                    model.playSection(section, track);
                }
            });
            row.findViewById(R.id.audio_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu needs an Activity; when the view's context yields none, the tap
                    // does nothing.
                    Activity activity = ActivityUtils.getActivity(v.getContext());
                    if (activity != null) {
                        // The section's source string is parsed into the player state that the
                        // menu gets along with the model's player and queue.
                        new TrackMenuFragment.TrackMenuBuilder(track, menuListener, model.getPlayer(), model.getQueue(),
                                AudioPlayerState.parse(section.source)).show(activity);
                    }
                }
            });
            tracksView.addView(row);
        }
    }
}
