/*
 * Shows a video attachment as a play button over an empty frame, creates a TextureVideoView only
 * on the first tap, and toggles play and pause on every later tap. While playing, a main-thread
 * handler posts PlaybackState on the shared EventBus as event 3; event 4 is posted when progress
 * updates start and event 5 on pause, completion and release, each tagged with attachId. Other
 * code can pause, play or seek this preview through events 6, 7 and 8 for its attachId, and any
 * event 2 releases the player. The player is also released on detach and on loss of window focus,
 * so the next tap builds a fresh one.
 */
package com.vk.attachpicker.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vk.attachpicker.UiThread2;
import com.vk.attachpicker.events.EventBus;
import com.vk.attachpicker.events.EventListener2;

import sova.x.R;

public final class VideoPreview2 extends FrameLayout implements EventListener2
{
    /**
     * Snapshot of playback posted with event 3: position and duration in milliseconds, progress as
     * their ratio, and id as the attachId it belongs to.
     */
    public static final class PlaybackState
    {
        public final int duration;
        public final int id;
        public final float progress;
        public final int position;
        
        public PlaybackState(int position, int duration, float progress, int id)
        {
            this.position = position;
            this.duration = duration;
            this.progress = progress;
            this.id = id;
        }
    }
	
    private final int attachId;
    private FrameLayout playerContainer;
    private final String path;
    ImageView playButton;
	TextureVideoView player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EventListener2 playListener, pauseListener;
    private final EventListener2<Float> seekListener;
    // Publishes the playback progress every 16 ms while the video is playing.
	private Runnable progressRunnable = new Runnable()
    {
      public final void run()
      {
        if (player == null)
          return;
        // Example: at 2000 ms of a 8000 ms video the progress is 0.25.
        float f = (float) VideoPreview2.this.player.getCurrentPosition() / VideoPreview2.this.player.getDuration();
        EventBus.getInstance().post(3, new VideoPreview2.PlaybackState(VideoPreview2.this.player.getCurrentPosition(), VideoPreview2.this.player.getDuration(), f, VideoPreview2.this.attachId));
        // Rescheduling only while playing makes the loop stop by itself after a pause or
        // completion.
        if (VideoPreview2.this.player.isPlaying())
          VideoPreview2.this.handler.postDelayed(VideoPreview2.this.progressRunnable, 16L);
      }
    };
	
    public VideoPreview2(Context context, Uri uri, int attachId)
    {
        super(context);
        // Removing the queued runnable stops progress posts immediately instead of one more tick
        // later.
        this.pauseListener = new EventListener2()
        {
            public final void onEvent(int event, int id, Object data)
            {
                if (player == null)
                    return;
                player.pause();
                handler.removeCallbacks(progressRunnable);
            }
        };
        this.playListener = new EventListener2()
        {
            public final void onEvent(int event, int id, Object data)
            {
                if (player == null)
                    return;
                player.start();
                startProgressUpdates();
            }
        };
        // The value is a fraction of the duration; for example 0.25 of an 8000 ms video seeks to
        // 2000 ms.
        this.seekListener = new EventListener2<Float>()
        {
            public final void onEvent(int event, int id, Float value)
            {
                if (player != null)
                    player.seekTo((int)(value * (float)player.getDuration()));
            }
        };
        // The encoded path keeps any percent escapes from the URI.
        this.path = uri.getEncodedPath();
		this.attachId = attachId;
        this.playerContainer = new FrameLayout(context);
        addView(playerContainer);

        playButton = new ImageView(context);
        playButton.setImageResource(R.drawable.picker_ic_gallery_video_play_56);
        LayoutParams playButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        playButtonLayoutParams.gravity = Gravity.CENTER;
        addView(playButton, playButtonLayoutParams);

        // Added last so it lies above the player and the play button and receives every tap.
        View touchView = new View(getContext());
        addView(touchView);

        touchView.setOnClickListener(new OnClickListener()
        {
            public final void onClick(View view)
            {
                // The player is created lazily on the first tap.
                if (player == null)
                {
					player = new TextureVideoView(getContext());

					LayoutParams videoLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					videoLayoutParams.gravity = Gravity.CENTER;
					playerContainer.addView(player, videoLayoutParams);
                    player.setVideoPath(path);
                    // Preparation is asynchronous; the seek is posted and re-checks the player
                    // because it may have been released in the meantime.
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public final void onPrepared(MediaPlayer mp)
                        {
                            startProgressUpdates();
                            UiThread2.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (player != null)
                                        player.seekTo(1);
                                }
                            });
                        }
                    });
                    // On completion the button returns and event 5 is posted, the same as a manual
                    // pause.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public final void onCompletion(MediaPlayer mediaPlayer) {
                            playButton.setVisibility(View.VISIBLE);
                            EventBus.getInstance().post(5, Integer.valueOf(attachId));
                        }
                    });
                }
                if (player != null)
                {
                    // Each tap toggles: a playing video is paused and the button shown, otherwise
                    // playback starts and progress updates resume.
                    if (player.isPlaying())
                    {
                        player.pause();
						playButton.setVisibility(View.VISIBLE);
						EventBus.getInstance().post(5, Integer.valueOf(VideoPreview2.this.attachId));
                    }
                    else
                    {
                        player.start();
						// INVISIBLE hides the button but keeps its layout slot.
						playButton.setVisibility(View.INVISIBLE);
                        startProgressUpdates();
                    }
                }
            }
        });
    }

    protected final void onAttachedToWindow()
    {
      super.onAttachedToWindow();
      // Event 2 is subscribed for any id and lands in onEvent, while events 6, 7 and 8 are
      // filtered to this preview's attachId.
      EventBus.getInstance().subscribe(2, this);
      EventBus.getInstance().subscribe(6, this.attachId, this.pauseListener);
      EventBus.getInstance().subscribe(7, this.attachId, this.playListener);
      EventBus.getInstance().subscribe(8, this.attachId, this.seekListener);
	  playButton.setVisibility(View.VISIBLE);
    }

	protected final void onDetachedFromWindow()
    {
      // The player is released before unsubscribing, so event 5 is still posted for this attachId
      // on detach.
      releasePlayer();
      EventBus.getInstance().unsubscribe(this);
      EventBus.getInstance().unsubscribe(this.pauseListener);
      EventBus.getInstance().unsubscribe(this.playListener);
      EventBus.getInstance().unsubscribe(this.seekListener);
      super.onDetachedFromWindow();
    }

    public final void onWindowFocusChanged(boolean hasFocus)
    {
      super.onWindowFocusChanged(hasFocus);
      // Losing focus drops the player entirely rather than pausing it, so playback restarts from a
      // new player on the next tap.
      if (!hasFocus)
		  releasePlayer();
    }
	
	private void releasePlayer()
    {
      // Posted even when no player exists, so listeners are told playback stopped in every case.
      EventBus.getInstance().post(5, Integer.valueOf(this.attachId));
      if (player != null)
      {
        player.pause();
        player.release();
        player = null;
        // Removing the texture view from the container leaves the layout as before the first tap.
        playerContainer.removeAllViews();
      }
      playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Handles event 2 by releasing the player, regardless of id or data.
     */
    @Override
    public final void onEvent(int event, int id, Object data)
    {
      releasePlayer();
    }

    final void startProgressUpdates()
    {
      // Event 4 is posted before the first progress tick is queued.
      EventBus.getInstance().post(4, Integer.valueOf(this.attachId));
      this.handler.post(this.progressRunnable);
    }

}
