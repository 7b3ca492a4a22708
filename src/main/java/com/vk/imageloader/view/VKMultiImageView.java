/*
 * Keeps a list of drawee holders that subclasses fill with addHolder and load by index with
 * loadImage, and the view draws images only through those holders' drawables. The holders' attach
 * state follows the view's window attach and temporary detach, so each controller is attached only
 * while the view is in a window. setScaleType updates the existing holders and is remembered for
 * holders added later. verifyDrawable and onTouchEvent ask the holders first and fall back to the
 * view's own handling.
 */
package com.vk.imageloader.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.drawee.view.MultiDraweeHolder;

/**
 * A view that draws several images itself (a subclass lays them out and draws them): one Fresco
 * drawee holder each, attached and detached with the view.
 */
public abstract class VKMultiImageView extends View {
    protected final MultiDraweeHolder<GenericDraweeHierarchy> draweeHolders = new MultiDraweeHolder<>();
    private ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.CENTER_CROP;

    public VKMultiImageView(Context context) {
        this(context, null);
    }

    public VKMultiImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VKMultiImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Called from the constructor, before a subclass's field initializers have run, so an
        // override must not rely on them.
        init(context, attrs);
    }

    protected void init(@NonNull Context context, @Nullable AttributeSet attrs) {
    }

    /** Adds one more image slot. */
    protected void addHolder() {
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(scaleType)
                .build();
        DraweeHolder<GenericDraweeHierarchy> holder = DraweeHolder.create(hierarchy, getContext());
        // Through this callback the holder's drawable can ask the view to redraw when its image
        // arrives, and verifyDrawable accepts it in turn.
        holder.getTopLevelDrawable().setCallback(this);
        draweeHolders.add(holder);
    }

    public void setScaleType(ScalingUtils.ScaleType scaleType) {
        this.scaleType = scaleType;
        for (int i = 0; i < draweeHolders.size(); i++) {
            draweeHolders.get(i).getHierarchy().setActualImageScaleType(scaleType);
        }
    }

    /** Loads url into the slot at index (nothing before the image loader is set up). */
    protected void loadImage(int index, @Nullable String url) {
        // index must name a slot already added with addHolder.
        DraweeHolder<GenericDraweeHierarchy> holder = draweeHolders.get(index);
        // A null URL, or a pipeline that is not initialized yet, empties the slot; nothing here
        // queues the load to be tried again later.
        if (url == null || !Fresco.hasBeenInitialized()) {
            holder.setController(null);
            return;
        }
        // Passing the slot's previous controller lets the pipeline reuse it.
        holder.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(holder.getController())
                .setUri(Uri.parse(url))
                .build());
    }

    /** Empties every slot. */
    protected void clearImages() {
        for (int i = 0; i < draweeHolders.size(); i++) {
            draweeHolders.get(i).setController(null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        draweeHolders.onAttach();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        draweeHolders.onDetach();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        // A temporary detach, such as inside a recycling list, detaches the holders as well, and
        // onFinishTemporaryDetach attaches them again.
        draweeHolders.onDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        draweeHolders.onAttach();
    }

    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        return draweeHolders.verifyDrawable(who) || super.verifyDrawable(who);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return draweeHolders.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
