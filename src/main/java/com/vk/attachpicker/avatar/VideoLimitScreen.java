/*
 * Shows a picked video with a trim timeline, lets the user play, seek and choose a range, then
 * hands a video Uri to whoever takes the result. Playback and the timeline cursor are kept in step
 * by a main-thread Runnable that polls the player every frameDelay ms and pauses at the right trim
 * edge; seeks and drags reset the shared lastProgress and seekPosition fields so the next play
 * starts inside the range. On attach, a near-full range returns the source Uri as is, an in-range
 * selection is cut into a temp file by TrimTask, and any other case returns the source Uri. Entry
 * and exit are animated from the preview image's aspect ratio, with orientation locked and attach
 * and close disabled while the entry animation runs.
 */
package com.vk.attachpicker.avatar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.attachpicker.AttachResulter;
import com.vk.attachpicker.PickerIntents;
import com.vk.attachpicker.UiThread2;
import com.vk.attachpicker.util.BackgroundTask;
import com.vk.attachpicker.util.OrientationLock;
import com.vk.attachpicker.util.ViewUtils;
import com.vk.attachpicker.videotrim.VideoTimelineView;
import com.vk.attachpicker.videotrim.VideoTrimmer;
import com.vk.attachpicker.widget.LocalImageView;
import com.vk.attachpicker.widget.ProgressDialogs;
import com.vk.attachpicker.widget.TextureVideoView;
import com.vk.core.files.FileUtils;
import com.vk.core.simplescreen.Screen2;
import com.vk.core.util.AnimationUtils2;
import com.vk.core.util.Screen;
import com.vk.crop.CropUtils;
import com.vk.imageloader.ImageLoadListener;
import com.vk.imageloader.ImageSize;

import java.io.File;

import sova.x.R;
import sova.app.utils.L;

public final class VideoLimitScreen
        extends Screen2
{
    /**
     * Static frame of the video shown over the player until playback is prepared; its image aspect
     * ratio also drives the entry and exit animations.
     */
    private LocalImageView previewView;

    private FrameLayout videoContainer;
    private TextureVideoView videoView;
    private View clickOverlay;
    private View playButton;

    /**
     * Its left, right and cursor progress are fractions of the whole video, turned into
     * milliseconds by multiplying with videoDuration.
     */
    private VideoTimelineView timeline;
    private TextView leftOffset;
    private TextView rightOffset;

    /**
     * Used twice: as the polling interval of progressUpdater and as the tolerance before the right
     * edge at which playback is stopped.
     */
    private final int frameDelay = 16;

    private View closeContainer;
    private View closeButton;
    private View trimPanel;
    private View shadowView;

    private final Uri uri;
    /**
     * Only a positive value is enforced on attach; zero or a negative value lets any selection
     * through.
     */
    private final long maxDurationMs;
    private final String path;

    /**
     * When set, it receives the result intent instead of the hosting activity.
     */
    @Nullable
    private final AttachResulter attachResulter;

    /**
     * Set once the preview image reports a size; the next onResume then runs the entry animation
     * once and clears it.
     */
    private boolean readyToAnimate;
    /**
     * Total length in ms as reported by the player in onPrepared; stays 0 until then, so every ms
     * value derived from the timeline is 0 before that.
     */
    private int videoDuration;

    /**
     * Locked at the start of the entry and exit animations so a rotation cannot interrupt them;
     * the entry animation unlocks it when it ends.
     */
    final OrientationLock orientationLock = new OrientationLock();
    /**
     * Kept so a new limit toast first cancels the one still on screen instead of queueing behind
     * it.
     */
    private Toast toast;
    /**
     * Cleared while an animation runs; back presses are then swallowed and the close button is
     * disabled.
     */
    private boolean attachEnabled = true;

    /**
     * Told when the screen has finished; its presence also decides whether finish runs the exit
     * animation.
     */
    @Nullable
    private final DurationCallback callback;

    /**
     * Posts to the main-thread handler, so it may be called from any thread; any failure while
     * building or showing the toast is swallowed.
     */
    public final void showDurationLimitToast()
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    if (VideoLimitScreen.this.toast != null)
                    {
                        VideoLimitScreen.this.toast.cancel();
                    }

                    VideoLimitScreen.this.toast = null;
                    // The limit is shown in whole seconds by integer division, e.g. maxDurationMs
                    // 15500 becomes 15.
                    VideoLimitScreen.this.toast = Toast.makeText(VideoLimitScreen.this.getActivity(), String.format(VideoLimitScreen.this.getString3(R.string.picker_trim_video_length), VideoLimitScreen.this.maxDurationMs / 1000L), Toast.LENGTH_SHORT);
                    VideoLimitScreen.this.toast.show();
                }
                catch (Throwable ignored)
                {
                }
            }
        });
    }

    /**
     * Keeps the back-press flag and the close button in step, so neither can start finish during
     * an animation.
     */
    private void setAttachEnabled(boolean enabled)
    {
        this.attachEnabled = enabled;
        this.closeButton.setEnabled(enabled);
    }

    public VideoLimitScreen(Uri uri, long maxDurationMs, @Nullable DurationCallback callback)
    {
        // Without an explicit resulter, the result goes to the activity only if it implements
        // AttachResulter.
        this(uri, maxDurationMs, callback, null);
    }

    public VideoLimitScreen(Uri uri, long maxDurationMs, @Nullable DurationCallback callback, @Nullable AttachResulter attachResulter)
    {
        super();
        this.maxDurationMs = maxDurationMs;
        this.uri = uri;
        // The decoded path is used as a file path for the player, the timeline, the metadata
        // reader and the trim source.
        this.path = uri.getPath();
        this.callback = callback;
        this.attachResulter = attachResulter;
    }

    @Override
    public final View createView(LayoutInflater inflater)
    {
        View view = inflater.inflate(R.layout.picker_video_trim_screen, null);
        this.previewView = (LocalImageView) view.findViewById(R.id.iv_preview);
        this.timeline = (VideoTimelineView) view.findViewById(R.id.vtv_timeline);
        this.leftOffset = (TextView) view.findViewById(R.id.tv_left_offset);
        this.rightOffset = (TextView) view.findViewById(R.id.tv_right_offset);
        // The time labels stay hidden until onPrepared knows the duration, since before that they
        // would read 0:00.
        this.leftOffset.setVisibility(View.INVISIBLE);
        this.rightOffset.setVisibility(View.INVISIBLE);
        this.trimPanel = view.findViewById(R.id.fl_trim_panel);
        this.shadowView = view.findViewById(R.id.view_shadow);
        this.videoContainer = (FrameLayout) view.findViewById(R.id.fl_container);
        this.videoView = (TextureVideoView) view.findViewById(R.id.vv_video);
        this.videoView.setVideoPath(this.path);
        // Once prepared, the duration feeds the timeline and labels, progress polling starts, and
        // the preview is removed shortly after the first frame is requested.
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public final void onPrepared(MediaPlayer player)
            {
                VideoLimitScreen.this.videoDuration = player.getDuration();
                VideoLimitScreen.this.timeline.setDuration(VideoLimitScreen.this.videoDuration);
                VideoLimitScreen.this.postProgressUpdate();
                VideoLimitScreen.this.leftOffset.setVisibility(View.VISIBLE);
                VideoLimitScreen.this.rightOffset.setVisibility(View.VISIBLE);
                // With a 20000 ms video and left progress 0.25 this label reads 0:05.
                VideoLimitScreen.this.leftOffset.setText(formatTime((int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getLeftProgress())));
                VideoLimitScreen.this.rightOffset.setText(formatTime((int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getRightProgress())));
                // Posted rather than called directly so the seek runs after the prepare callback
                // has returned.
                UiThread2.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        VideoLimitScreen.this.videoView.seekTo(0);
                    }
                });
                // The 300 ms delay keeps the preview covering the player while the frame from the
                // seek to 0 is drawn.
                UiThread2.postDelayed(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        VideoLimitScreen.this.previewView.setVisibility(View.GONE);
                    }
                }, 300L);
            }
        });
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public final void onCompletion(MediaPlayer player)
            {
                // Resetting lastProgress lets the cursor move again on the next play, and the
                // pending seek makes that play start at the left trim edge.
                VideoLimitScreen.this.lastProgress = 0.0F;
                VideoLimitScreen.this.seekPosition = (int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getLeftProgress());
            }
        });
        this.playButton = view.findViewById(R.id.iv_play);
        this.clickOverlay = view.findViewById(R.id.click_handler);
        // Toggles playback; when starting, a pending seekPosition is applied first and then
        // cleared to -1 so it is used only once.
        this.clickOverlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                if (VideoLimitScreen.this.videoView.isPlaying())
                {
                    VideoLimitScreen.this.videoView.pause();
                    VideoLimitScreen.this.playButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    if (VideoLimitScreen.this.seekPosition >= 0)
                    {
                        VideoLimitScreen.this.videoView.seekTo(VideoLimitScreen.this.seekPosition);
                        VideoLimitScreen.this.seekPosition = -1;
                    }

                    VideoLimitScreen.this.videoView.start();
                    VideoLimitScreen.this.playButton.setVisibility(View.INVISIBLE);
                    // Restarts the cursor polling, which stops by itself whenever it sees the
                    // player paused.
                    VideoLimitScreen.this.postProgressUpdate();
                }

            }
        });
        this.timeline.setVideoPath(this.path);
        // Seek start and seek end run the same steps: stop polling, pause, seek, pull the cursor
        // back inside the trim range and refresh both labels.
        this.timeline.setDelegate(new VideoTimelineView.Delegate()
        {
            @Override
            public final void onSeekStart(float progress)
            {
                if (VideoLimitScreen.this.videoView == null)
                {
                    return;
                }
                else
                {
                    // Stops the poller so it cannot move the cursor back while the user is
                    // seeking.
                    VideoLimitScreen.this.handler.removeCallbacks(VideoLimitScreen.this.progressUpdater);

                    try
                    {
                        // Cleared so the poller accepts the new, possibly smaller, position after
                        // the seek instead of ignoring it.
                        VideoLimitScreen.this.lastProgress = 0.0F;
                        if (VideoLimitScreen.this.videoView.isPlaying())
                        {
                            VideoLimitScreen.this.videoView.pause();
                            VideoLimitScreen.this.playButton.setVisibility(View.VISIBLE);
                        }

                        VideoLimitScreen.this.videoView.seekTo((int) ((float) VideoLimitScreen.this.videoDuration * progress));
                    }
                    catch (Exception e)
                    {
                        L.d(e, new Object[0]);
                    }

                    // If the cursor is left of the range it snaps to the left edge, if right of it
                    // to the right edge, and the next play is made to start there.
                    if (VideoLimitScreen.this.timeline.getProgress() < VideoLimitScreen.this.timeline.getLeftProgress())
                    {
                        VideoLimitScreen.this.timeline.setProgress(VideoLimitScreen.this.timeline.getLeftProgress());
                        VideoLimitScreen.this.lastProgress = 0.0F;
                        VideoLimitScreen.this.seekPosition = (int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getLeftProgress());
                    }
                    else if (VideoLimitScreen.this.timeline.getProgress() > VideoLimitScreen.this.timeline.getRightProgress())
                    {
                        VideoLimitScreen.this.timeline.setProgress(VideoLimitScreen.this.timeline.getRightProgress());
                        VideoLimitScreen.this.lastProgress = 0.0F;
                        VideoLimitScreen.this.seekPosition = (int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getRightProgress());
                    }

                    // The labels are refreshed here because a seek can come from moving a trim
                    // handle, which changes these values.
                    VideoLimitScreen.this.leftOffset.setText(formatTime((int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getLeftProgress())));
                    VideoLimitScreen.this.rightOffset.setText(formatTime((int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getRightProgress())));
                }
            }

            @Override
            public final void onDragging(float progress)
            {
                // The dragged position is clamped to the trim range before seeking, e.g. 0.9 with
                // a right edge of 0.7 becomes 0.7.
                if (progress < VideoLimitScreen.this.timeline.getLeftProgress())
                {
                    progress = VideoLimitScreen.this.timeline.getLeftProgress();
                    VideoLimitScreen.this.timeline.setProgress(progress);
                }
                else if (progress > VideoLimitScreen.this.timeline.getRightProgress())
                {
                    progress = VideoLimitScreen.this.timeline.getRightProgress();
                    VideoLimitScreen.this.timeline.setProgress(progress);
                }

                if (VideoLimitScreen.this.videoView == null)
                {
                    return;
                }
                else
                {
                    VideoLimitScreen.this.lastProgress = 0.0F;

                    try
                    {
                        VideoLimitScreen.this.videoView.seekTo((int) ((float) VideoLimitScreen.this.videoView.getDuration() * progress));
                    }
                    catch (Exception e)
                    {
                        L.d(e, new Object[0]);
                    }

                    // Stored so a later tap on the video resumes from the dragged position.
                    VideoLimitScreen.this.seekPosition = (int) (progress * (float) VideoLimitScreen.this.videoDuration);
                }
            }

            @Override
            public final void onSeekEnd(float progress)
            {
                if (VideoLimitScreen.this.videoView == null)
                {
                    return;
                }
                else
                {
                    // Same steps as seek start, so the state after releasing matches the state
                    // after pressing.
                    VideoLimitScreen.this.handler.removeCallbacks(VideoLimitScreen.this.progressUpdater);

                    try
                    {
                        VideoLimitScreen.this.lastProgress = 0.0F;
                        if (VideoLimitScreen.this.videoView.isPlaying())
                        {
                            VideoLimitScreen.this.videoView.pause();
                            VideoLimitScreen.this.playButton.setVisibility(View.VISIBLE);
                        }

                        VideoLimitScreen.this.videoView.seekTo((int) ((float) VideoLimitScreen.this.videoDuration * progress));
                    }
                    catch (Exception e)
                    {
                        L.d(e, new Object[0]);
                    }

                    if (VideoLimitScreen.this.timeline.getProgress() < VideoLimitScreen.this.timeline.getLeftProgress())
                    {
                        VideoLimitScreen.this.timeline.setProgress(VideoLimitScreen.this.timeline.getLeftProgress());
                        VideoLimitScreen.this.lastProgress = 0.0F;
                        VideoLimitScreen.this.seekPosition = (int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getLeftProgress());
                    }
                    else if (VideoLimitScreen.this.timeline.getProgress() > VideoLimitScreen.this.timeline.getRightProgress())
                    {
                        VideoLimitScreen.this.timeline.setProgress(VideoLimitScreen.this.timeline.getRightProgress());
                        VideoLimitScreen.this.lastProgress = 0.0F;
                        VideoLimitScreen.this.seekPosition = (int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getRightProgress());
                    }

                    VideoLimitScreen.this.leftOffset.setText(formatTime((int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getLeftProgress())));
                    VideoLimitScreen.this.rightOffset.setText(formatTime((int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getRightProgress())));
                }
            }
        });

        this.closeContainer = view.findViewById(R.id.fl_close_btn_container);
        this.closeButton = view.findViewById(R.id.iv_close);
        this.closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // Runs this class's finish, which may animate before leaving.
                VideoLimitScreen.this.finish();
            }
        });

        // Chooses between rejecting the selection, returning the source as is, trimming, or
        // returning the source when the range falls outside the video.
        view.findViewById(R.id.tv_attach).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                Activity activity = getActivity();

                if (activity != null)
                {
                    // Trim bounds in ms, e.g. 0.1 and 0.6 of a 30000 ms video give start 3000, end
                    // 18000 and duration 15000.
                    int start = (int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getLeftProgress());
                    int end = (int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getRightProgress());
                    int duration = end - start;

                    // With a 10000 ms limit and that 15000 ms selection, only the toast is shown
                    // and the screen stays open.
                    if ((VideoLimitScreen.this.maxDurationMs > 0L) && (duration > VideoLimitScreen.this.maxDurationMs))
                    {
                        showDurationLimitToast();
                    }
                    else if ((VideoLimitScreen.this.timeline.getLeftProgress() <= 0.01F) && (VideoLimitScreen.this.timeline.getRightProgress() >= 0.99F))
                    {
                        // A range within 1% of both ends is treated as the whole video, so nothing
                        // is trimmed.
                        finishWithUri(VideoLimitScreen.this.uri);
                    }
                    else if ((start >= 0) && (end <= VideoLimitScreen.this.videoDuration))
                    {
                        // The metadata read here gives the file's own length, used to decide
                        // whether the end can be pushed later.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(VideoLimitScreen.this.path);
                        // Any failure while reading or parsing this value is not caught here and
                        // ends the click handler.
                        long videoDuration = Long.parseLong(retriever.extractMetadata(9));
                        try
                        {
                            retriever.release();
                        }
                        catch (Throwable ignored)
                        {
                        }
                        File file = new File(VideoLimitScreen.this.path);

                        // Selections shorter than one second are widened to one second
                        if (duration < 1000)
                        {
                            int additional = 1000 - duration;
                            // E.g. duration 400 needs 600 more: end moves 600 later if more than
                            // 600 ms remain after it, else start moves 600 earlier if it is past
                            // 600, else the range stays short.
                            if (videoDuration - end > additional)
                            {
                                end += additional;
                            }
                            else if (start > additional)
                            {
                                start -= additional;
                            }
                        }

                        // Trimming runs off the main thread; the result is delivered from
                        // onPostExecute.
                        new TrimTask(activity, file, start, end).execute(new Void[0]);
                    }
                    else
                    {
                        // Reached when a bound lies outside 0 to videoDuration, in which case the
                        // untrimmed source is returned.
                        finishWithUri(VideoLimitScreen.this.uri);
                    }
                }
            }
        });
        // The preview is loaded from the same Uri as the video, so its aspect ratio matches the
        // player's.
        this.previewView.load(this.uri, ImageSize.VERY_BIG);
        this.previewView.setOnLoadCallback(new ImageLoadListener()
        {
            @Override
            public final void onComplete()
            {
            }

            @Override
            public final void onSizeChanged(int width, int height)
            {
                // Only a known image size makes getImageAspectRatio usable, so the entry animation
                // waits for this.
                VideoLimitScreen.this.readyToAnimate = true;
            }
        });
        return view;
    }

    /**
     * The first resume after the preview is sized runs the entry animation; every other resume
     * re-seeks to the current position, swallowing any failure.
     */
    @Override
    public final void onResume()
    {
        super.onResume();
        if (this.readyToAnimate)
        {

            // Waits for a layout pass so the measured sizes used below are non-zero.
            ViewUtils.runWhenPreDraw(this.timeline, new Runnable()
            {
                @Override
                public final void run()
                {
                    final Activity activity = getActivity();
                    VideoLimitScreen.this.orientationLock.lock(activity);
                    setAttachEnabled(false);
                    float aspect = VideoLimitScreen.this.previewView.getImageAspectRatio();
                    // Both rects fit the same aspect ratio: one into the container, one into the
                    // container plus 108 dp of height.
                    RectF vkImageViewRect = CropUtils.computeCropRect(aspect, VideoLimitScreen.this.videoContainer.getMeasuredWidth(), VideoLimitScreen.this.videoContainer.getMeasuredHeight(), 0.0F, 0.0F, 0.0F, 0.0F);
                    RectF videoViewRect = CropUtils.computeCropRect(aspect, VideoLimitScreen.this.videoContainer.getMeasuredWidth(), VideoLimitScreen.this.videoContainer.getMeasuredHeight() + Screen.dp(108), 0.0F, 0.0F, 0.0F, 0.0F);
                    // Ratio of the two fitted widths; the container starts scaled by it so the
                    // video first covers the larger area.
                    final float relativeScale = videoViewRect.width() / vkImageViewRect.width();
                    float startTop = videoViewRect.top - vkImageViewRect.top;
                    // Shifts the scaled container back to centre, e.g. width 1080 and scale 1.2
                    // give -(1296 - 1080) / 2 = -108.
                    final float startLeft = -((float) VideoLimitScreen.this.videoContainer.getMeasuredWidth() * relativeScale - (float) VideoLimitScreen.this.videoContainer.getMeasuredWidth()) / 2.0F;
                    AnimatorSet set = new AnimatorSet();
                    set.setInterpolator(AnimationUtils2.decelerateInterpolator);
                    ObjectAnimator[] animators = new ObjectAnimator[9];
                    animators[0] = ObjectAnimator.ofFloat(VideoLimitScreen.this.closeContainer, View.ALPHA, 0.0F, 1.0F);

                    ObjectAnimator[] otherAnimators = new ObjectAnimator[8];
                    otherAnimators[0] = ObjectAnimator.ofFloat(VideoLimitScreen.this.videoContainer, View.TRANSLATION_X, startLeft, 0.0F);
                    otherAnimators[1] = ObjectAnimator.ofFloat(VideoLimitScreen.this.videoContainer, View.TRANSLATION_Y, startTop, 0.0F);
                    otherAnimators[2] = ObjectAnimator.ofFloat(VideoLimitScreen.this.videoContainer, View.SCALE_X, relativeScale, 1.0F);
                    otherAnimators[3] = ObjectAnimator.ofFloat(VideoLimitScreen.this.videoContainer, View.SCALE_Y, relativeScale, 1.0F);
                    // The button starts at the inverse scale so, inside the scaled container, it
                    // keeps its normal on-screen size.
                    otherAnimators[4] = ObjectAnimator.ofFloat(VideoLimitScreen.this.playButton, View.SCALE_X, 1.0F / relativeScale, 1.0F);
                    otherAnimators[5] = ObjectAnimator.ofFloat(VideoLimitScreen.this.playButton, View.SCALE_Y, 1.0F / relativeScale, 1.0F);
                    // The trim panel and its shadow slide up from one panel height below, into
                    // place.
                    otherAnimators[6] = ObjectAnimator.ofFloat(VideoLimitScreen.this.trimPanel, View.TRANSLATION_Y, VideoLimitScreen.this.trimPanel.getHeight(), 0.0F);
                    otherAnimators[7] = ObjectAnimator.ofFloat(VideoLimitScreen.this.shadowView, View.TRANSLATION_Y, VideoLimitScreen.this.trimPanel.getHeight(), 0.0F);

                    animators[1] = otherAnimators[0];
                    animators[2] = otherAnimators[1];
                    animators[3] = otherAnimators[2];
                    animators[4] = otherAnimators[3];
                    animators[5] = otherAnimators[4];
                    animators[6] = otherAnimators[5];
                    animators[7] = otherAnimators[6];
                    animators[8] = otherAnimators[7];

                    // All nine animators run in parallel for 175 ms with deceleration.
                    set.playTogether(animators);
                    set.addListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public final void onAnimationEnd(Animator animation)
                        {
                            // Only after the animation ends may the user attach, close or rotate
                            // again.
                            VideoLimitScreen.this.orientationLock.unlock(activity);
                            setAttachEnabled(true);
                        }
                    });
                    set.setDuration(175L);
                    set.start();
                    // Cleared so a later resume re-seeks instead of replaying the entry.
                    VideoLimitScreen.this.readyToAnimate = false;
                }
            });
        }
        else
        {
            try
            {
                this.videoView.seekTo(this.videoView.getCurrentPosition());
            }
            catch (Throwable ignored)
            {
            }
        }
    }

    @Override
    public final boolean handleBackPress()
    {
        // While attach is disabled the press is still consumed, so back does nothing during an
        // animation.
        if (this.attachEnabled)
        {
            this.finish();
            return true;
        }
        else
        {
            return true;
        }
    }

    @Override
    public final void finish()
    {
        // The exit animation runs only with a callback and a loaded preview; otherwise the screen
        // finishes at once.
        if ((callback != null) && this.previewView.hasImage())
        {
            Activity activity = this.getActivity();
            this.orientationLock.lock(activity);
            this.setAttachEnabled(false);
            // The preview is shown again so the shrinking container displays the still frame
            // rather than the player.
            this.previewView.setVisibility(View.VISIBLE);
            float aspect = this.previewView.getImageAspectRatio();
            RectF vkImageViewRect = CropUtils.computeCropRect(aspect, this.videoContainer.getMeasuredWidth(), this.videoContainer.getMeasuredHeight(), 0.0F, 0.0F, 0.0F, 0.0F);
            RectF videoViewRect = CropUtils.computeCropRect(aspect, this.videoContainer.getMeasuredWidth(), this.videoContainer.getMeasuredHeight() + Screen.dp(108), 0.0F, 0.0F, 0.0F, 0.0F);
            // Reuses the entry geometry with start and end swapped, so exit mirrors entry around
            // the same scale and offsets.
            final float finalScale = videoViewRect.width() / vkImageViewRect.width();
            final float finalTop = videoViewRect.top - vkImageViewRect.top;
            final float finalLeft = -((float) this.videoContainer.getMeasuredWidth() * finalScale - (float) this.videoContainer.getMeasuredWidth()) / 2.0F;
            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(AnimationUtils2.accelerateInterpolator);
            ObjectAnimator[] animators = new ObjectAnimator[9];
            animators[0] = ObjectAnimator.ofFloat(this.closeContainer, View.ALPHA, 1.0F, 0.0F);

            ObjectAnimator[] otherAnimators = new ObjectAnimator[8];
            otherAnimators[0] = ObjectAnimator.ofFloat(this.videoContainer, View.TRANSLATION_X, 0.0F, finalLeft);
            otherAnimators[1] = ObjectAnimator.ofFloat(this.videoContainer, View.TRANSLATION_Y, 0.0F, finalTop);
            otherAnimators[2] = ObjectAnimator.ofFloat(this.videoContainer, View.SCALE_X, 1.0F, finalScale);
            otherAnimators[3] = ObjectAnimator.ofFloat(this.videoContainer, View.SCALE_Y, 1.0F, finalScale);
            otherAnimators[4] = ObjectAnimator.ofFloat(this.playButton, View.SCALE_X, 1.0F, 1.0F / finalScale);
            otherAnimators[5] = ObjectAnimator.ofFloat(this.playButton, View.SCALE_Y, 1.0F, 1.0F / finalScale);
            otherAnimators[6] = ObjectAnimator.ofFloat(this.trimPanel, View.TRANSLATION_Y, 0.0F, this.trimPanel.getHeight());
            otherAnimators[7] = ObjectAnimator.ofFloat(this.shadowView, View.TRANSLATION_Y, 0.0F, this.trimPanel.getHeight());

            animators[1] = otherAnimators[0];
            animators[2] = otherAnimators[1];
            animators[3] = otherAnimators[2];
            animators[4] = otherAnimators[3];
            animators[5] = otherAnimators[4];
            animators[6] = otherAnimators[5];
            animators[7] = otherAnimators[6];
            animators[8] = otherAnimators[7];
            set.playTogether(animators);
            set.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public final void onAnimationEnd(Animator animation)
                {
                    // The extra 16 ms delay lets the last animated frame be drawn before the
                    // screen is removed and the callback runs.
                    UiThread2.postDelayed(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            VideoLimitScreen.super.finish();
                            if(callback != null)
                            {
                                callback.onFinished();
                            }

                        }
                    }, 16L);
                }
            });
            set.setDuration(175L);
            set.start();
            this.readyToAnimate = false;
        }
        else
        {
            // Without the animation the callback still runs right after the base finish.
            super.finish();
            if(callback != null)
            {
                callback.onFinished();
            }
        }

    }

    /**
     * Builds the video intent from the given Uri and passes it to the explicit resulter, else to
     * the activity if it implements AttachResulter, else to nobody.
     */
    private void finishWithUri(Uri source)
    {
        Activity activity = getActivity();
        // A detached screen delivers nothing.
        if (activity == null)
        {
            return;
        }
        Intent data = PickerIntents.createVideoIntent(source);

        if (attachResulter != null)
        {
            attachResulter.onResult(data);
        }
        else
        {
            if (activity instanceof AttachResulter)
            {
                ((AttachResulter) activity).onResult(data);
            }
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();
    }

    @Override
    public final void onDestroy()
    {
        // The player is paused before release, and the timeline is destroyed too since it was
        // given the same path.
        super.onDestroy();
        this.videoView.pause();
        this.videoView.release();
        this.timeline.destroy();
    }

    @Override
    public final void onScreenModeChanged(int statusBarHeight)
    {
        super.onScreenModeChanged(statusBarHeight);
        // Pushes the close button below the status bar by its current height.
        this.closeContainer.setPadding(0, statusBarHeight, 0, 0);
    }

    /**
     * Cuts the chosen range into a new temp file while a non-cancelable progress dialog blocks the
     * screen.
     */
    private final class TrimTask extends BackgroundTask
    {
        private final File source;
        private final int startMs;
        private final int endMs;
        private Dialog progressDialog;
        private final Activity activity;

        TrimTask(Activity activity, File source, int startMs, int endMs)
        {
            super();
            this.activity = activity;
            this.source = source;
            this.startMs = startMs;
            this.endMs = endMs;
        }

        @Override
        protected final Object doInBackground(Object[] params) throws Throwable
        {
            // Returns the trimmed file, or null when trimming failed.
            return this.trimVideo();
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            File file = (File) result;
            ProgressDialogs.dismiss(this.progressDialog);
            // A null result means the trim failed; the user gets a toast and stays on the screen
            // to try again.
            if (file == null)
            {
                Toast.makeText(this.activity, R.string.picker_video_processing_error, Toast.LENGTH_SHORT).show();
            }
            else
            {
                // On success the caller receives a file Uri to the temp copy, not the original
                // Uri.
                VideoLimitScreen.this.finishWithUri(Uri.fromFile(file));
            }

        }

        @Override
        protected final void onPreExecute()
        {
            // Not cancelable, so the user cannot leave the dialog while the trim is still running.
            this.progressDialog = ProgressDialogs.createDialog(this.activity, R.string.picker_video_processing_progress);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        private File trimVideo() throws Throwable
        {
            // A failure here is not caught and leaves the method as a throw.
            File file = FileUtils.createTempFile();

            try
            {
                VideoTrimmer.trim(this.source, file, this.startMs, this.endMs);
                return file;
            }
            catch (Exception e)
            {
                // The partial output is deleted so a failed trim leaves no temp file behind.
                FileUtils.delete(file);
                return null;
            }
        }

    }

    /**
     * Starts playback (the viewer calls it once the screen is shown), as a tap on the video does.
     */
    public final void start()
    {
        // Does nothing before the view exists or while already playing.
        if (this.videoView == null || this.videoView.isPlaying())
        {
            return;
        }
        if (this.seekPosition >= 0)
        {
            this.videoView.seekTo(this.seekPosition);
            this.seekPosition = -1;
        }
        this.videoView.start();
        this.playButton.setVisibility(View.INVISIBLE);
        this.postProgressUpdate();
    }

    private void postProgressUpdate()
    {
        // Posted, not run inline, so the first update happens on the main thread after the current
        // work.
        this.handler.post(this.progressUpdater);
    }

    // Moves the timeline cursor while playing and stops at the right trim edge
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (VideoLimitScreen.this.videoView == null)
            {
                return;
            }
            else
            {
                // Current fraction of the whole video, e.g. 4500 of 18000 ms gives 0.25.
                float progress = (float) VideoLimitScreen.this.videoView.getCurrentPosition() / (float) VideoLimitScreen.this.videoView.getDuration();
                // The cursor only ever moves forward here; backward jumps are taken only after a
                // seek resets lastProgress to 0.
                if (VideoLimitScreen.this.lastProgress < progress)
                {
                    VideoLimitScreen.this.timeline.setProgress(progress);
                    VideoLimitScreen.this.lastProgress = progress;
                }

                // With a 20000 ms video and right progress 0.5 this is 10000, so playback pauses
                // once the position reaches 9984.
                int rightProgressMs = (int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getRightProgress());
                if (VideoLimitScreen.this.videoView.getCurrentPosition() >= rightProgressMs - VideoLimitScreen.this.frameDelay)
                {
                    VideoLimitScreen.this.videoView.pause();
                    VideoLimitScreen.this.playButton.setVisibility(View.VISIBLE);
                    VideoLimitScreen.this.lastProgress = 0.0F;
                    // After stopping at the right edge, the next play starts again from the left
                    // edge.
                    VideoLimitScreen.this.seekPosition = (int) ((float) VideoLimitScreen.this.videoDuration * VideoLimitScreen.this.timeline.getLeftProgress());
                }
                else if (VideoLimitScreen.this.videoView.isPlaying())
                {
                    // Rescheduled only while playing, so pausing by tap or seek ends the polling
                    // loop.
                    VideoLimitScreen.this.handler.postDelayed(VideoLimitScreen.this.progressUpdater, VideoLimitScreen.this.frameDelay);
                }

            }
        }
    };

    /**
     * Formats as minutes and two-digit seconds, e.g. 75500 gives 1:15; hours are dropped, so
     * 3725000 gives 2:05, and a negative value shows its absolute time.
     */
    private static String formatTime(int millis)
    {
        long secs = Math.abs((long) (millis / 1000));
        return String.format("%01d:%02d", secs % 3600L / 60L, secs % 60L);
    }

    /**
     * Highest progress the poller has drawn; 0 means the next reading is always taken.
     */
    private float lastProgress;
    /**
     * Position in ms to seek to on the next play; -1 means none is pending.
     */
    private int seekPosition = -1;
    /**
     * Bound to the main looper, so the poller and the toast runnable both run on the UI thread.
     */
    final private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Lets the creator learn when the screen has closed, after any exit animation.
     */
    public interface DurationCallback
    {
        void onFinished();
    }
}
