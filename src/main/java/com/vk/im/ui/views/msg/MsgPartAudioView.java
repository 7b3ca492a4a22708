/*
 * Shows a music track: a button whose label switches between Play and Pause, one-line artist and
 * title that end in an ellipsis, a seek bar or a running bar, and an optional time line. All child
 * views are built in the constructor and only change visibility and content afterwards. The owner
 * drives the state with setTrackInfo, setPlaying, setShowSeekBar and setProgress. Taps on the
 * button and the user's drags on the seek bar go to one PlaybackListener.
 */
package com.vk.im.ui.views.msg;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A music track in a message: play/pause button, artist and title, and a seek bar while the track
 * is the one playing.
 */
public class MsgPartAudioView extends LinearLayout implements WithTime {

    /**
     * Receives the view itself, so one listener can serve many rows. onSeek's value is a fraction
     * from 0 to 1 of the track.
     */
    public interface PlaybackListener {
        void onPlayPauseClick(MsgPartAudioView view);

        void onSeek(MsgPartAudioView view, float value, boolean fromUser);
    }

    /**
     * Resolution of the seek bar. Fractions are multiplied by it for display and divided by it
     * when reported.
     */
    private static final int SEEK_STEPS = 1000;

    private final Button playButton;
    private final TextView artistView;
    private final TextView titleView;
    private final SeekBar seekBar;
    /**
     * Shown in place of the seek bar while progress is indeterminate; the two are never visible
     * together after setProgress.
     */
    private final ProgressBar indeterminateView;
    private final TextView timeView;
    @Nullable
    private PlaybackListener listener;

    public MsgPartAudioView(Context context) {
        this(context, null);
    }

    public MsgPartAudioView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        playButton = new Button(context);
        playButton.setText("Play");
        // Does nothing until setEventListener has been given a listener.
        playButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPlayPauseClick(this);
            }
        });
        top.addView(playButton);
        LinearLayout names = new LinearLayout(context);
        names.setOrientation(VERTICAL);
        artistView = new TextView(context);
        artistView.setTextColor(Color.BLACK);
        artistView.setSingleLine();
        artistView.setEllipsize(TextUtils.TruncateAt.END);
        titleView = new TextView(context);
        titleView.setTextColor(Color.GRAY);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        names.addView(artistView);
        names.addView(titleView);
        top.addView(names, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(top);

        seekBar = new SeekBar(context);
        seekBar.setMax(SEEK_STEPS);
        // Stays hidden until setShowSeekBar(true) or a determinate setProgress makes it visible.
        seekBar.setVisibility(GONE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // setProgress also fires this callback with fromUser false, and the filter keeps
                // those calls from echoing back to the listener. A drag to 500 is reported as 0.5.
                if (fromUser && listener != null) {
                    listener.onSeek(MsgPartAudioView.this, progress / (float) SEEK_STEPS, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        addView(seekBar);
        // Horizontal style, so the running bar takes the same strip as the seek bar.
        indeterminateView = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        indeterminateView.setIndeterminate(true);
        indeterminateView.setVisibility(GONE);
        addView(indeterminateView);
        timeView = new TextView(context);
        timeView.setTextColor(Color.GRAY);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        timeView.setVisibility(GONE);
        addView(timeView);
    }

    public void setEventListener(@Nullable PlaybackListener listener) {
        this.listener = listener;
    }

    public void setTrackInfo(@Nullable CharSequence artist, @Nullable CharSequence title) {
        artistView.setText(artist);
        titleView.setText(title);
    }

    public void setPlaying(boolean playing) {
        // The label names the action a tap asks for: Pause while playing, Play otherwise.
        playButton.setText(playing ? "Pause" : "Play");
    }

    public void setShowSeekBar(boolean show) {
        seekBar.setVisibility(show ? VISIBLE : GONE);
        // Hiding also hides the running bar, while showing leaves it alone, so after false neither
        // bar is visible.
        if (!show) {
            indeterminateView.setVisibility(GONE);
        }
    }

    /**
     * Shows the played share [value] of [max] (the buffered share while buffering), or a running
     * bar while nothing is buffered yet.
     */
    public void setProgress(boolean indeterminate, float value, float max) {
        // Makes one of the two bars visible even if setShowSeekBar(false) hid them before.
        indeterminateView.setVisibility(indeterminate ? VISIBLE : GONE);
        seekBar.setVisibility(indeterminate ? GONE : VISIBLE);
        if (!indeterminate) {
            // Both values are fractions truncated to whole steps. For example, max 0.8 and value
            // 0.25 give secondary progress 800 and progress 250 out of 1000.
            seekBar.setSecondaryProgress((int) (max * SEEK_STEPS));
            seekBar.setProgress((int) (value * SEEK_STEPS));
        }
    }

    @Override
    public void setTimeText(@Nullable CharSequence time) {
        timeView.setText(time);
        // A null or empty time hides the line so that it takes no space.
        timeView.setVisibility(TextUtils.isEmpty(time) ? GONE : VISIBLE);
    }
}
