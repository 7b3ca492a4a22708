package sova.x;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.core.util.Screen;

import java.util.ArrayList;

import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;

/**
 * An audio attachment's row (its artist and title, its duration): a tap plays the playlist of the audios it was shown
 * with (playlist, at playlistIndex), or only its track when it has none.
 */
public class AudioPlayerBlock extends LinearLayout implements View.OnClickListener {
    public ArrayList<MusicTrack> playlist;
    public int playlistIndex;
    private final MusicTrack track;

    public AudioPlayerBlock(Context context, MusicTrack track) {
        super(context);
        this.track = track;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(Screen.dp(12), Screen.dp(6), Screen.dp(12), Screen.dp(6));
        TextView name = new TextView(context);
        name.setId(R.id.attach_title);
        name.setSingleLine();
        name.setText(track.artist + " – " + track.title);
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView duration = new TextView(context);
        duration.setId(R.id.attach_subtitle);
        duration.setText(TimeUtils.formatDuration(track.duration));
        addView(duration);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (playlist != null && playlistIndex >= 0 && playlistIndex < playlist.size()) {
            AudioFacade.playList(playlist, playlistIndex, null, false);
        } else {
            AudioFacade.playTrack(track, null, false);
        }
    }
}
