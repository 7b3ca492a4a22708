package sova.x;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import sova.x.audio.MusicTrack;

/**
 * A track as a row: its title, artist and duration (audio_list_item). A long press on it is not taken
 * (there is no track menu here), so it goes on to whoever holds the row.
 */
public class MusicTrackView extends FrameLayout implements View.OnLongClickListener {
    private final TextView titleView;
    private final TextView artistView;
    private final TextView durationView;

    public MusicTrackView(Context context) {
        super(context);
        inflate(context, R.layout.audio_list_item, this);
        titleView = (TextView) findViewById(R.id.audio_title);
        artistView = (TextView) findViewById(R.id.audio_artist);
        durationView = (TextView) findViewById(R.id.audio_duration);
        setOnLongClickListener(this);
    }

    public void setData(MusicTrack track) {
        titleView.setText(track.title);
        artistView.setText(track.artist);
        durationView.setText(String.format("%d:%02d", track.duration / 60, track.duration % 60));
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
