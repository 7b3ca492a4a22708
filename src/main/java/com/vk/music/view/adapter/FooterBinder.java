/*
 * Acts as both the view factory and the bind action for the track list footer. create inflates the
 * footer layout and keeps it as a TextView. run sums the durations of the source's tracks and
 * writes a summary of the song count and the total time, such as songs plus hours and minutes,
 * into that view. Tracks and resources are read from the data source on each run, so a rebind
 * picks up the current list.
 */
package com.vk.music.view.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.util.AppResources;
import com.vk.core.util.CollectionUtils;
import com.vk.music.formatter.Duration;

import java.util.List;

import sova.x.R;
import sova.x.audio.MusicTrack;
import sova.x.functions.Action2;
import sova.x.functions.ViewFactory;

/**
 * Footer showing the track count and total duration. countView is set by create, so create
 * must run before run().
 */
public final class FooterBinder implements ViewFactory, Action2 {
    private final FooterDataSource source;
    /**
     * This is null until create runs, and it is replaced on each create, so run writes to the most
     * recently inflated footer.
     */
    TextView countView;

    public interface FooterDataSource {
        @NonNull
        LayoutInflater inflater();

        @NonNull
        AppResources resources();

        @Nullable
        List<MusicTrack> tracks();
    }

    public FooterBinder(@NonNull FooterDataSource source) {
        this.source = source;
    }

    @Override
    public final Object create(Object parent) {
        // The layout's root must be a TextView, or the cast throws. The view is both stored and
        // returned to the adapter.
        return countView = (TextView) source.inflater().inflate(R.layout.music_playlist_footer, (ViewGroup) parent, false);
    }

    @Override
    public final void run() {
        final List<MusicTrack> tracks = source.tracks();

        // A null or empty list returns early and leaves the text from the previous bind unchanged.
        if (CollectionUtils.isEmpty(tracks)) {
            return;
        }

        //расчет длительности
        int durationSum = 0;
        for (MusicTrack track : tracks) {
            // The sum is divided below by Duration's second counts, so it is treated as seconds.
            durationSum += track.duration;
        }

        final AppResources resources = source.resources();
        final int audiosCount = tracks.size();
        long duration = durationSum;

        // расчитываем кол-во времени на прослушивание
        String durationCount = null;
        // With an hour of 3600 seconds and a minute of 60, a total of 5000 gives 1 hour and (5000
        // - 3600) / 60 = 23 minutes. 3600 gives 1 hour with minutes 0, so only the hour part
        // shows. 45 gives 0 hours and 0 minutes, so no duration text is produced.
        int hours = (int) (duration / Duration.HOUR.getSeconds());

        //если часов больше 0 то выводим значение в часах и минутах
        if (hours > 0) {
            int minutes = (int) ((duration - hours * Duration.HOUR.getSeconds()) / Duration.MINUTE.getSeconds());
            // hh h
            durationCount = resources.getQuantityString(R.plurals.music_hours, hours);
            if (minutes > 0) {
                // ##h ## min
                durationCount = durationCount + " " + resources.getQuantityString(R.plurals.music_minutes, minutes);
            }
        } else {
            //выводим в минутах
            int minutes = (int) (duration / Duration.MINUTE.getSeconds());
            if (minutes > 0) {
                //## min
                durationCount = resources.getQuantityString(R.plurals.music_minutes, minutes);
            }
        }

        // Null is turned into an empty string so that a single length check covers both the "no
        // duration" cases.
        if (durationCount == null) {
            durationCount = "";
        }
        // Under a minute in total, only the song count is shown, with no delimiter.
        if (durationCount.length() == 0) {
            // AA songs
            durationCount = resources.getQuantityString(R.plurals.music_songs, audiosCount);
        } else {
            // AA songs • BB
            durationCount = resources.getFormattedString(R.string.music_dot_delimiter,
                    new Object[]{resources.getQuantityString(R.plurals.music_songs, audiosCount),
                            durationCount});
        }

        countView.setText(durationCount);
    }
}
