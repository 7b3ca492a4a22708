/*
 * Shows a still photo as the story editor's preview and turns it, together with the drawn overlay,
 * into an image file. The bitmap comes either from setPhotoBitmap or, when only a Uri is given,
 * from a background load started in onViewInflated; until that load finishes, a blurred version
 * loaded by the view is shown. Both save paths combine photoBitmap with getOverlayBitmap() through
 * StoryImageUtils, and both only log and return while photoBitmap is still null.
 * onEditorVisibilityChanged hands the resulting file to the host, while onSaveRequested only
 * stores it for the gallery.
 */
package com.vk.stories.editor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.attachpicker.util.MediaFiles;
import com.vk.core.util.AnimationUtils2;
import com.vk.core.util.ToastUtils;
import com.vk.dto.stories.model.StoryUploadParams;
import com.vk.imageloader.ImageLoader;
import com.vk.imageloader.ImageSize;
import com.vk.imageloader.view.VKImageView;
import com.vk.media.MediaUtils;
import com.vk.stories.StoriesController;
import com.vk.stories.StoryImageUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import sova.x.R;
import sova.app.utils.L;

/**
 * Контрол отображения фото в состоянии редактирования
 */
public final class PhotoStoryEditorView extends BaseStoryEditorView {
    /**
     * Null until onViewInflated creates it and adds it to previewContainer.
     */
    private VKImageView photoView;
    /**
     * Full-size source image used for saving; while it is null nothing can be saved and
     * hasEditsToConfirm reports false.
     */
    private Bitmap photoBitmap;
    private Uri photoUri;

    public PhotoStoryEditorView(@NonNull Context context, EditorHost host, StoryUploadParams uploadParams, int initialState) {
        super(context, host, uploadParams);
        initViews(initialState);
    }

    public PhotoStoryEditorView(@NonNull Context context, EditorHost host, StoryUploadParams uploadParams, Uri photoUri, int initialState) {
        super(context, host, uploadParams);
        this.photoUri = photoUri;
        initViews(initialState);
    }

    @Override
    protected void onViewInflated() {
        // A photo story reports a fixed duration of 3, whereas the video editor reports the
        // player's length in seconds.
        analytics.setEditorType("photo");
        analytics.setDuration(3);

        photoView = new VKImageView(getContext());
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoView.setActualScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        previewContainer.addView(photoView);

        muteButton.setVisibility(GONE);

        // A bitmap already present takes priority over the Uri; with neither, the view stays
        // empty.
        if (photoBitmap != null) {
            photoView.setImageBitmap(photoBitmap);
        } else if (photoUri != null) {
            // The blur post-processor applies to what the view itself loads, so the SMALL/BIG pair
            // only serves as a blurred placeholder until the separately decoded full bitmap
            // replaces it.
            photoView.setPostprocessor(new com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor(1, 20));
            photoView.load(photoUri.toString(), ImageSize.SMALL, photoUri.toString(), ImageSize.BIG);
            // Decoding runs on the io scheduler and the result is delivered on the main thread
            // because it is written into the view.
            ImageLoader.loadBitmap(photoUri)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) throws Exception {
                            photoBitmap = bitmap;
                            photoView.setImageBitmap(photoBitmap);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // On a failed load the draft is cleared and the tooltip hidden;
                            // photoBitmap stays null, so both save methods remain no-ops.
                            host.clearDraft();
                            hideTooltip();
                        }
                    });
        }
    }

    @Override
    protected void onEditorVisibilityChanged(final boolean save) {
        if (photoBitmap == null) {
            L.e("PhotoStoryEditorView: imageBitmap is null! Shpu");
            return;
        }
        // Uses a delay argument of 500, compared with 300 in onSaveRequested.
        showSavingDialogDelayed(500);
        // The output size comes from the same crop-size calculation as getOverlaySize, so the
        // photo and the overlay are composed at matching dimensions.
        MediaUtils.FrameSize size = StoryImageUtils.getStoryCropSize(getAspectRatio());
        // The last argument is true here and false in onSaveRequested; it is the only difference
        // in how the two paths compose the image.
        StoryImageUtils.saveStoryImageAsync(photoBitmap, getOverlayBitmap(), size, true)
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) throws Exception {
                        hideSavingDialog();
                        // The save flag is passed through unchanged; the extra copy to private
                        // storage happens only when the "save_stories" preference is set.
                        host.onFileSaved(file, save);
                        if (StoriesController.hasPreference("save_stories")) {
                            MediaFiles.copyToPrivateInBackground(file);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideSavingDialog();
                        ToastUtils.showToast(R.string.error);
                    }
                });
    }

    @Override
    protected void onSaveRequested() {
        if (photoBitmap == null) {
            L.e("PhotoStoryEditorView: imageBitmap is null! Shpu");
            return;
        }
        showSavingDialogDelayed(300);
        MediaUtils.FrameSize size = StoryImageUtils.getStoryCropSize(getAspectRatio());
        StoryImageUtils.saveStoryImageAsync(photoBitmap, getOverlayBitmap(), size, false)
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) throws Exception {
                        hideSavingDialog();
                        // The file is registered with the media scanner so it appears in the
                        // gallery; the host is not told about it.
                        MediaFiles.scanFile(getContext(), file, null);
                        ToastUtils.showToast(R.string.photo_saved);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideSavingDialog();
                        ToastUtils.showToast(R.string.error);
                    }
                });
    }

    @Override
    public MediaUtils.FrameSize getOverlaySize(float aspectRatio) {
        return StoryImageUtils.getStoryCropSize(aspectRatio);
    }

    @Override
    public void onPanelsChanged() {
        // Photos have no sound, so each panel change keeps the mute button hidden while the
        // download button and the actions panel are shown.
        muteButton.setVisibility(GONE);
        downloadButton.setVisibility(VISIBLE);
        actionsPanel.setVisibility(VISIBLE);
    }

    @Override
    public AnimatorSet createShowAnimator(AnimatorSet animatorSet) {
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AnimationUtils2.showViews(topButtonsPanel, bottomButtonsPanel);
                // The mute button is hidden again after the panels are shown, so it is not visible
                // when the animation ends.
                muteButton.setVisibility(View.GONE);
            }
        });
        return super.createShowAnimator(animatorSet);
    }

    @Override
    protected String getEditorType() {
        return "photo";
    }

    @Override
    protected boolean hasEditsToConfirm() {
        // A photo counts as having edits to confirm as soon as a bitmap exists, even if no overlay
        // was drawn.
        return photoBitmap != null;
    }

    /**
     * A null bitmap is stored, but the view keeps showing its previous image.
     */
    public void setPhotoBitmap(Bitmap bitmap) {
        this.photoBitmap = bitmap;
        if (photoBitmap != null) {
            photoView.setImageBitmap(photoBitmap);
        }
    }
}
