/*
 * Shows a special section as a single tappable card: the title, and a subtitle of up to three
 * distinct artists taken from its tracks in list order. The click listener is set once in the
 * constructor and reads the current item, so it always acts on the section bound last.
 */
package com.vk.music.view.holders;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.music.dto.Section;
import com.vk.music.model.RecommendedModel;

import java.util.ArrayList;
import java.util.List;

import sova.ui.holder.BaseHolder;
import sova.x.R;
import sova.x.audio.MusicTrack;

/**
 * A special section (a mix made for the user): its title and the artists it holds; a tap plays it from
 * the start.
 */
public final class SpecialAudiosHolder extends BaseHolder<Section> {
    @NonNull private final RecommendedModel model;
    private final TextView titleView;
    private final TextView subtitleView;

    public SpecialAudiosHolder(@NonNull ViewGroup parent, @NonNull RecommendedModel model) {
        super(R.layout.music_section_special, parent);
        this.model = model;
        titleView = findView(R.id.title);
        subtitleView = findView(R.id.subtitle);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item is null until the first bind, and a tap then does nothing; null as the
                // track is what starts the section at its beginning.
                if (item != null) {
                    SpecialAudiosHolder.this.model.playSection(item, null);
                }
            }
        });
    }

    @Override
    public void bind(Section section) {
        titleView.setText(section.title);
        List<String> artists = new ArrayList<>();
        if (section.tracks != null) {
            for (MusicTrack track : section.tracks) {
                // Empty names and repeats are skipped, and the loop stops once three are found:
                // artists A, A, B, empty, C, D give "A, B, C".
                if (!TextUtils.isEmpty(track.artist) && !artists.contains(track.artist)) {
                    artists.add(track.artist);
                }
                if (artists.size() == 3) {
                    break;
                }
            }
        }
        subtitleView.setText(TextUtils.join(", ", artists));
    }
}
