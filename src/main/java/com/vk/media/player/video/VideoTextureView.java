/*
 * TextureView that sizes itself to the video according to an integer scale type. onMeasure reads
 * the view size from the measure specs and asks VideoResizer for the measured size. For type 4 it
 * also sets clip bounds that trim part of that size. updateVideoSize requests layout only when the
 * size or type changes, while setScaleType only stores the type, so the new type applies at the
 * next measure pass.
 */
package com.vk.media.player.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.AttrRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoTextureView extends TextureView {

    private int videoWidth;
    private int videoHeight;
    /**
     * 1 and any value other than 2, 3, 4 or 5 measure with FIT.
     */
    private int scaleType = 1;
    private final Rect clipRect = new Rect();

    public VideoTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTextureView(Context context) {
        this(context, null);
    }

    public VideoTextureView(Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void setVideoSize(int w, int h) {
        updateVideoSize(w, h, 1);
    }

    public final void updateVideoSize(int width, int height, int videoScaleType) {
        // Skips the layout request when nothing changed, avoiding needless measure passes.
        if (this.videoWidth != width || this.videoHeight != height || this.scaleType != videoScaleType) {
            this.scaleType = videoScaleType;
            this.videoWidth = width;
            this.videoHeight = height;
            requestLayout();
        }
    }

    @Override
    @SuppressLint("SwitchIntDef")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Type 5 uses standard TextureView measuring and ignores the video size.
        if (this.scaleType == 5) {
           super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Until the video and view dimensions are all positive, the view takes the plain size from
        // the specs.
        if (this.videoWidth > 0 && this.videoHeight > 0 && width > 0 && height > 0) {
            // Cleared on every pass so a clip from an earlier type-4 layout does not persist.
            this.clipRect.setEmpty();
            int desired[];
            switch (this.scaleType) {
                case 3:
                    desired = VideoResizer.computeSize(VideoResizer.VideoFitType.FIT_ONE_DIMEN, width, height, videoWidth, videoHeight);
                break;
                case 2:
                    desired = VideoResizer.computeSize(VideoResizer.VideoFitType.CROP, width, height, videoWidth, videoHeight);
                break;
                case 4:
                    float vratio = (float) this.videoHeight / this.videoWidth;
                    int clipSize[] = VideoResizer.computeSize(VideoResizer.VideoFitType.CLIP, width, height, videoWidth, videoHeight);
                    desired = clipSize;
                    int clip = 0;
                    // In a landscape view, CLIP gives width equal to the view height. Half the
                    // extra height is trimmed from the top and bottom. Example: 1080x1920 gives
                    // clip 420 and a visible rect from 420 to 1500, which is 1080 tall.
                    if (width > height) {
                        clip = (clipSize[1] - clipSize[0]) / 2;
                    } else {
                        // In a portrait view, CLIP is CROP. Example: view 1080x1920, video
                        // 720x1280 gives 1080x1920, so (1280-1920)/1.78/2 is negative and no clip
                        // is set.
                        clip = (int) ((this.videoHeight - clipSize[1]) / vratio / 2.0f);
                    }
                    if (clip > 0) {
                        this.clipRect.set(0, clip, clipSize[0], clipSize[1] - clip);
                    }
                break;
                default: desired = VideoResizer.computeSize(VideoResizer.VideoFitType.FIT, width, height, videoWidth, videoHeight);
            }
            // Passing null removes any clip bounds when no trimming is needed.
            setClipBounds(this.clipRect.isEmpty() ? null : this.clipRect);
            // With CROP the measured size can be larger than the space the parent offered.
            setMeasuredDimension(desired[0], desired[1]);
            return;
        }
        setMeasuredDimension(width, height);
    }

    public int getScaleType() {
        return scaleType;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

}
