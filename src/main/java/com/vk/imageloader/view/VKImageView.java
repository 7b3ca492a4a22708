/*
 * Every public load call ends in the private load, which stores the URI, size and preview so
 * refresh can repeat the request, and then builds a pipeline controller. If the pipeline is not
 * initialized yet, the view registers itself with ImageViewRegistry instead. request turns the
 * size fields and the postprocessor into an image request. The fixed size, postprocessor and
 * drawable factory are read only when a load is made, so their setters must come before load. When
 * the final image is set, the listener may cap the aspect ratio and then reports the size and
 * completion to the load callback.
 */
package com.vk.imageloader.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.GenericDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.drawable.DrawableFactory;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;
import com.vk.imageloader.ImageLoadListener;
import com.vk.imageloader.ImageSize;
import com.vk.imageloader.ImageViewRegistry;

/**
 * An image view that loads its picture by URL (or resource) through the image pipeline, optionally at a
 * fixed size, with a placeholder, an overlay, a postprocessor and a drawable factory.
 */
public class VKImageView extends GenericDraweeView {

    private String url;
    private Uri previewUri;
    private ImageSize size;
    private ImageSize previewSize;
    private int fixedWidth;
    private int fixedHeight;
    private float maxAspectRatio;
    private Postprocessor postprocessor;
    private DrawableFactory drawableFactory;
    private ImageLoadListener loadCallback;

    public VKImageView(Context context) {
        // Built with a default hierarchy, since there are no XML attributes to build one from.
        super(context, new GenericDraweeHierarchyBuilder(context.getResources()).build());
    }

    public VKImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VKImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void load(String url) {
        load(url, null);
    }

    public void load(String url, ImageSize size) {
        // A null URL clears the view rather than failing.
        load(url == null ? null : Uri.parse(url), size, null, null);
    }

    public void loadSized(String url, ImageSize size) {
        load(url, size);
    }

    public void load(Uri uri, ImageSize size) {
        load(uri, size, null, null);
    }

    /** Shows the preview (a small copy) until the full image arrives. */
    public void load(String preview, ImageSize previewSize, String url, ImageSize size) {
        // The public order is preview first and full image second; the private load takes them the
        // other way round.
        load(url == null ? null : Uri.parse(url), size, preview == null ? null : Uri.parse(preview), previewSize);
    }

    public void loadWithPreview(Uri preview, ImageSize previewSize, Uri uri, ImageSize size) {
        load(uri, size, preview, previewSize);
    }

    public void load(@DrawableRes int resId) {
        loadResource(resId);
    }

    public void loadResource(@DrawableRes int resId) {
        // The resource id becomes the path of a res-scheme URI, which the pipeline resolves as a
        // drawable resource. No size is passed, so only a fixed size limits it.
        load(new Uri.Builder().scheme("res").path(String.valueOf(resId)).build(), null, null, null);
    }

    private void load(Uri uri, ImageSize size, Uri preview, ImageSize previewSize) {
        // Fields are stored before either early return, so a later refresh repeats exactly this
        // call; a null URI leaves url null, and refresh then does nothing.
        this.url = uri == null ? null : uri.toString();
        this.size = size;
        this.previewUri = preview;
        this.previewSize = previewSize;
        if (uri == null) {
            // With no controller the current image is dropped and the placeholder shows.
            setController(null);
            return;
        }
        if (!Fresco.hasBeenInitialized()) {
            // Nothing is requested now; refresh, which repeats this load from the stored fields,
            // is how the view loads once the pipeline exists.
            ImageViewRegistry.register(this);
            return;
        }
        // Passing the old controller lets the pipeline reuse it instead of creating a new one for
        // every load.
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setOldController(getController())
                .setImageRequest(request(uri, size))
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo info, android.graphics.drawable.Animatable animatable) {
                        // Caps the ratio only when a maximum is set and the height is positive: a
                        // 1000×200 image (ratio 5) with a maximum of 2 gets ratio 2, and a 300×400
                        // image keeps 0.75.
                        if (info != null && maxAspectRatio > 0 && info.getHeight() > 0) {
                            setAspectRatio(Math.min(maxAspectRatio, info.getWidth() / (float) info.getHeight()));
                        }
                        if (loadCallback != null) {
                            // Without image info onSizeChanged is skipped, but onComplete is still
                            // called.
                            if (info != null) {
                                loadCallback.onSizeChanged(info.getWidth(), info.getHeight());
                            }
                            loadCallback.onComplete();
                        }
                    }
                });
        if (drawableFactory != null) {
            builder.setCustomDrawableFactory(drawableFactory);
        }
        if (preview != null) {
            // The preview goes through the same request builder, so the fixed size and
            // postprocessor apply to it too.
            builder.setLowResImageRequest(request(preview, previewSize));
        }
        setController(builder.build());
    }

    private ImageRequest request(Uri uri, ImageSize size) {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri).setPostprocessor(postprocessor);
        // A fixed size wins over the ImageSize, and only when both sides are positive. An
        // ImageSize is square, so SMALL asks for 200×200.
        if (fixedWidth > 0 && fixedHeight > 0) {
            builder.setResizeOptions(new ResizeOptions(fixedWidth, fixedHeight));
        } else if (size != null) {
            builder.setResizeOptions(new ResizeOptions(size.getSize(), size.getSize()));
        }
        return builder.build();
    }

    /** Loads the current URL again (e.g. once the pipeline is ready). */
    public void refresh() {
        if (url != null) {
            // Parses the stored string again with the stored size and preview.
            load(Uri.parse(url), size, previewUri, previewSize);
        }
    }

    public void clear() {
        // Only the URL is cleared, and that is enough to make refresh do nothing; the size and
        // preview fields are kept.
        url = null;
        setController(null);
    }

    public void unload() {
        clear();
    }

    public String getUrl() {
        return url;
    }

    public void setFixedSize(int size) {
        setFixedSize(size, size);
    }

    public void setFixedSize(int width, int height) {
        // Takes effect at the next load; an image already showing is not requested again.
        fixedWidth = width;
        fixedHeight = height;
    }

    public void setImageSize(int width, int height) {
        setFixedSize(width, height);
    }

    public void setAspectRatio(float width, float height) {
        // A zero height gives ratio 0 rather than an infinite ratio.
        setAspectRatio(height == 0 ? 0 : width / height);
    }

    public void setMaxAspectRatio(float maxAspectRatio) {
        // A value of 0 or less turns the cap off, because the listener checks for a value above 0.
        this.maxAspectRatio = maxAspectRatio;
    }

    public void setPostprocessor(Postprocessor postprocessor) {
        // Also applies to the preview request, and is read only at the next load.
        this.postprocessor = postprocessor;
    }

    public void setDrawableFactory(DrawableFactory drawableFactory) {
        this.drawableFactory = drawableFactory;
    }

    public void setOnLoadCallback(ImageLoadListener callback) {
        loadCallback = callback;
    }

    public void setPlaceholderImage(@DrawableRes int resId) {
        getHierarchy().setPlaceholderImage(resId);
    }

    public void setPlaceholderImage(Drawable drawable) {
        getHierarchy().setPlaceholderImage(drawable);
    }

    public void setPlaceholderColor(int color) {
        getHierarchy().setPlaceholderImage(new ColorDrawable(color));
    }

    public void setOverlayImage(Drawable drawable) {
        getHierarchy().setOverlayImage(drawable);
    }

    public void setActualScaleType(ScalingUtils.ScaleType scaleType) {
        getHierarchy().setActualImageScaleType(scaleType);
    }
}
