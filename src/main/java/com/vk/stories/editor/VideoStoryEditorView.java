/*
 * Plays a recorded video on a loop as the story editor's preview and turns it, together with the
 * drawn overlay, either into encoder parameters for the host or into a gallery video. Playback,
 * mute state and mirroring are set up in onViewInflated, and a first frame, cropped to the story
 * size and flipped if mirrored, is extracted on a background thread to serve as a thumbnail.
 * onEditorVisibilityChanged saves that thumbnail with the overlay and passes the encoder
 * parameters through StoriesController for the host to process. onSaveRequested encodes right away
 * behind a cancellable progress dialog. Playback pauses in onShowEditor and resumes when the text
 * editor is dismissed.
 */
package com.vk.stories.editor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;

import com.vk.analytics.eventtracking.VkTracker;
import com.vk.attachpicker.util.BitmapUtils;
import com.vk.attachpicker.util.MediaFiles;
import com.vk.attachpicker.widget.TextureVideoView;
import com.vk.camera.RecordingModeButton;
import com.vk.core.files.FileUtils;
import com.vk.core.thread.ThreadPools;
import com.vk.core.util.AnimationUtils2;
import com.vk.core.util.ToastUtils;
import com.vk.dto.stories.model.StoryUploadParams;
import com.vk.media.MediaUtils;
import com.vk.stories.StoriesController;
import com.vk.stories.StoryImageUtils;
import com.vk.stories.StoryOverlayRenderer;
import com.vk.stories.util.StoriesVideoEncoder;

import io.reactivex.functions.Consumer;

import java.io.File;

import sova.x.R;
import sova.x.auth.AuthSession;
import sova.media.VideoScale;
import sova.app.utils.L;

/**
 * Контрол отображения видео в состоянии редактирования
 */
public final class VideoStoryEditorView extends BaseStoryEditorView {
    private final File videoFile;
    /**
     * When true, the preview is flipped with a horizontal scale of -1, and the thumbnail frame and
     * both encoder parameter sets are flipped as well.
     */
    private final boolean mirrored;
    /**
     * When true, onHideEditor deletes videoFile.
     */
    private boolean deleteSource;
    private TextureVideoView videoView;
    /**
     * Toggled by the mute button and copied into both encoder parameter sets, so the output
     * follows the preview's sound state.
     */
    private boolean muted;
    /**
     * Cached first frame; loadPreview writes it, either from the background task started in
     * onViewInflated or from getVideoPreview.
     */
    private Bitmap videoPreview;

    public VideoStoryEditorView(@NonNull Context context, EditorHost host, StoryUploadParams uploadParams,
                                File videoFile, boolean mirrored, boolean deleteSource,
                                int initialState) {
        super(context, host, uploadParams);
        this.deleteSource = deleteSource;
        this.videoFile = videoFile;
        this.mirrored = mirrored;
        initViews(initialState);
    }

    @Override
    protected void onViewInflated() {
        analytics.setEditorType("video");

        videoView = new TextureVideoView(getContext());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Integer division gives whole seconds; for example, a 4500 ms clip reports 4.
                analytics.setDuration(mp.getDuration() / 1000);
            }
        });
        if (mirrored) {
            // A negative horizontal scale mirrors only the on-screen view; the file itself is not
            // changed.
            videoView.setScaleX(-1);
        }
        videoView.setLoop(true);
        videoView.setScaleType(VideoScale.ScaleType.CENTER_CROP);
        videoView.setVideoURI(Uri.fromFile(videoFile));
        // Playback is posted with a 300 delay instead of starting at once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.play();
                }
            }
        }, 300);
        previewContainer.addView(videoView);

        muteButton.setVisibility(VISIBLE);
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap mutes; while muted, the button shows the unmute icon.
                muted = !muted;
                if (videoView != null) {
                    videoView.setSound(!muted);
                }
                if (muted) {
                    muteButton.setImageResource(R.drawable.ic_unmute_shadow_48dp);
                } else {
                    muteButton.setImageResource(R.drawable.ic_mute_shadow_48);
                }
            }
        });
        // The first frame is extracted off the UI thread so that probing the media file does not
        // block inflation.
        ThreadPools.asyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                loadPreview();
            }
        });
    }

    @Override
    protected void onEditorVisibilityChanged(final boolean save) {
        showSavingDialogDelayed(500);
        // Unlike the photo editor, the crop size also takes the player's video width and height,
        // not just the aspect ratio.
        MediaUtils.FrameSize size = StoryImageUtils.getStoryCropSizeBounded(getAspectRatio(), videoView.getVideoWidth(), videoView.getVideoHeight());
        // The parameters are built before the thumbnail save, but the overlay renderer and
        // thumbnail file are set on them only once that file exists.
        final StoriesVideoEncoder.Parameters parameters = new StoriesVideoEncoder.Parameters(videoFile)
                .setMirrored(mirrored)
                .setMuted(muted)
                .setAspectRatio(getAspectRatio())
                .setBitrate(1280);

        // getVideoPreview may extract the frame on this thread if the background load has not
        // stored it yet.
        StoryImageUtils.saveComposedStoryImageAsync(getOverlayBitmap(), getVideoPreview(), size).subscribe(new Consumer<File>() {
            @Override
            public void accept(File file) throws Exception {
                hideSavingDialog();
                parameters.setOverlay(new StoryOverlayRenderer(VideoStoryEditorView.this));
                parameters.setThumbnailFile(file);
                // The parameters are stored in StoriesController before host.setProcessing is
                // called, so the host finds them already in place.
                StoriesController.setEncoderParameters(parameters);
                host.setProcessing(save);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                hideSavingDialog();
                ToastUtils.showToast(R.string.video_save_error);
            }
        });
    }

    @Override
    protected void onSaveRequested() {
        // The dialog shows progress from 0 to 100 and can be cancelled with back but not by
        // touching outside; cancelling forwards to the encoding handle.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.video_saving));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Unlike the host path, the overlay is set immediately and no thumbnail is used; encoding
        // starts as soon as encode is called.
        final StoriesVideoEncoder.EncodingHandle handle = StoriesVideoEncoder.encode(
                new StoriesVideoEncoder.Parameters(videoFile)
                        .setMirrored(mirrored)
                        .setMuted(muted)
                        .setAspectRatio(getAspectRatio())
                        .setBitrate(1280)
                        .setOverlay(new StoryOverlayRenderer(VideoStoryEditorView.this)),
                new StoriesVideoEncoder.EncodingListener() {
                    @Override
                    public void onPreparingProgress(int progress) {

                    }

                    @Override
                    public void onProgress(final int progress) {
                        progressDialog.setProgress(progress);
                    }

                    @Override
                    public void onSuccess(File file) {
                        // The toast and media scan run only for a file that exists; the dialog is
                        // dismissed in either case.
                        if (file != null && file.exists()) {
                            ToastUtils.showToast(R.string.video_saved);
                            MediaFiles.scanFile(VideoStoryEditorView.this.getContext(), file, null);
                        }
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Exception e) {
                        VkTracker.INSTANCE.logException(e);
                        ToastUtils.showToast(getResources().getString(R.string.video_save_error));
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
        // The cancel listener is registered after encode returns because it needs the handle;
        // cancelling the dialog already closes it, so onCancelled has nothing to dismiss.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (handle != null) {
                    handle.cancel();
                }
            }
        });
    }

    @Override
    public boolean isMirrored() {
        return mirrored;
    }

    @Override
    public MediaUtils.FrameSize getOverlaySize(float aspectRatio) {
        // Before the player exists, the unbounded crop size is used.
        if (videoView != null) {
            return StoryImageUtils.getStoryCropSizeBounded(aspectRatio, videoView.getVideoWidth(), videoView.getVideoHeight());
        }
        return StoryImageUtils.getStoryCropSize(aspectRatio);
    }

    @Override
    public void onPanelsChanged() {
        muteButton.setVisibility(VISIBLE);
        downloadButton.setVisibility(VISIBLE);
        actionsPanel.setVisibility(VISIBLE);
    }

    @Override
    public void dismissTextEditor() {
        super.dismissTextEditor();
        if (videoView != null) {
            videoView.play();
        }
    }

    @Override
    public void onShowEditor() {
        super.onShowEditor();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected String getEditorType() {
        return "video";
    }

    @Override
    public void onHideEditor() {
        super.onHideEditor();
        // The source file is removed when the editor hides, but only if the caller asked for it
        // with deleteSource.
        if (videoFile != null && deleteSource) {
            FileUtils.deleteFile(videoFile);
        }
    }

    @Override
    public boolean isAnimatedStickerSupported() {
        // Either the account's animation access or the "animations" feature switch enables
        // animated stickers.
        return AuthSession.getCurrent().hasAnimationsAccess()
                || RecordingModeButton.isFeatureEnabled("animations");
    }

    /**
     * synchronized, so the background call and a call from getVideoPreview never extract at the
     * same time. A missing file, missing info or frame, or any exception leaves videoPreview
     * unchanged.
     */
    private synchronized void loadPreview() {
        if (videoFile == null || !videoFile.exists()) {
            return;
        }

        try {
            MediaUtils.MediaInfo info = MediaUtils.getMediaInfo(videoFile.getAbsolutePath());
            if (info == null || info.getFrame() == null) {
                return;
            }

            MediaUtils.FrameSize resultSize = StoryImageUtils.getStoryCropSizeBounded(getAspectRatio(), info.getWidth(), info.getHeight());
            videoPreview = BitmapUtils.cropAndFlip(info.getFrame(), resultSize.getWidth(), resultSize.getHeight(), mirrored);
        } catch (Exception e) {
            L.debug(e);
        }
    }

    /**
     * Extracts the frame on the calling thread when none is cached, and can still return null if
     * that extraction fails.
     */
    private Bitmap getVideoPreview() {
        if (videoPreview == null) {
            loadPreview();
        }
        return videoPreview;
    }

    @Override
    public AnimatorSet createShowAnimator(AnimatorSet animatorSet) {
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Unlike the photo editor, the mute button is not hidden here, so it stays visible
                // for video.
                AnimationUtils2.showViews(topButtonsPanel, bottomButtonsPanel);
            }
        });
        return super.createShowAnimator(animatorSet);
    }
}
