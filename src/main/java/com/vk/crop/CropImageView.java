package com.vk.crop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vk.core.util.AnimationUtils2;
import com.vk.core.util.BitmapUtils;

/**
 * {@link CropImageView} provides a crop box drawn over an image that can be moved, resized and
 * zoomed within the image bounds.
 */
public class CropImageView extends FrameLayout {

    /**
     * onTouchStateChanged receives the "info" flag and onOverlayStateChanged the "overlay" flag of
     * setInteractionEnabled.
     */
    public interface CropListener {

        void onCropChanged();

        void onTouchStateChanged(boolean enabled);

        void onOverlayStateChanged(boolean visible);
    }

    /** The image that will be being cropped. */
    private ImageView imageView;

    /** The overlay that shows the cropped area. */
    private CropOverlay overlay;

    /** The bitmap to be cropped. */
    private Bitmap bitmap;

    /** A controller that allows modifications to the view matrix in order to move and zoom images. */
    CropMatrixController controller;

    /** A touch handler that receives user events, transforming them to modifications to the state. */
    private TouchHandler touchListener;

    private CropListener delegate;

    /**
     * A final field set from a literal is a constant, which lets it serve as the case label below.
     */
    private final int messageWhat = 0;
    /**
     * Runs 800 ms after the last scheduleHide: animates the crop box to its target rect while
     * scaling and shifting the image to match.
     */
    private final Handler hideHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case messageWhat:
                    // Disable all interactions while animation is in progress.
                    disableAll();

                    // Set up the transition to a "centered" position.
                    final AnimatorSet animationSet = new AnimatorSet();
                    animationSet.setDuration(300);
                    animationSet.addListener(new AnimatorListenerAdapter() {
                        // Cancel is routed to the end handler so the image is always refitted and
                        // interactions re-enabled.
                        @Override public void onAnimationCancel(Animator animation) { onAnimationEnd(animation); }
                        @Override public void onAnimationEnd(Animator animation) {
                            // Do one last update to make sure we are in the correct location.
                            controller.fitImage(true);

                            // Re-enable all interactions.
                            enableAll();
                        }
                    });

                    // Move the crop shape to its target bounds while scaling and centering the image.
                    final float aspectRatio = overlay.getCropAspectRatio();
                    final RectF rect = overlay.getTargetCropRect(aspectRatio);
                    final float newX0 = rect.left;
                    final float newY0 = rect.top;
                    final float newX1 = rect.right;
                    final float newY1 = rect.bottom;

                    final float newWidth = newX1 - newX0;
                    final float newHeight = newY1 - newY0;
                    // The larger ratio wins: a 200x100 crop moving to a 400x300 target gives
                    // max(2, 3) = 3.
                    final float newScale = Math.max(newWidth / overlay.getCropWidth(), newHeight / overlay.getCropHeight());

                    final float centerX = overlay.getCenterX();
                    final float centerY = overlay.getCenterY();
                    // Shift from the current crop center to the target rect center, in view
                    // pixels.
                    final float offsetDstX = newWidth / 2f + newX0 - overlay.getCenterX();
                    final float offsetDstY = newHeight / 2f + newY0 - overlay.getCenterY();
                    // Expected state scale once the animation finishes.
                    final float targetScale = newScale * controller.getState().getScale();

                    final ValueAnimator progressAnimator = ValueAnimator.ofFloat(0, 1);
                    progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        // One-element arrays keep per-frame state in the anonymous class: the
                        // scale and offsets already applied, so each frame adds only the
                        // increment.
                        final float[] newScales = { 1f };
                        final float[] offsetsX = new float[1];
                        final float[] offsetsY = new float[1];

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Interpolate values.
                            final float progress = (Float) animation.getAnimatedValue();
                            // Linear from 1 to newScale. With newScale 3 at progress 0.5 the key
                            // is 2; if 1.5 was applied so far, scaleComp is 1.333.
                            final float currentKeyScale = 1.0f + (progress * (newScale - 1f));

                            final float scaleComp = currentKeyScale / newScales[0];
                            newScales[0] *= scaleComp;

                            // Apply the scale step around the crop center.
                            controller.getState().scale(scaleComp, centerX, centerY);

                            // Interpolate the current translation values.
                            final float currentX = offsetDstX * progress;
                            final float currentY = offsetDstY * progress;
                            final float deltaX = currentX - offsetsX[0];
                            final float deltaY = currentY - offsetsY[0];

                            // Apply the view translation to the transform state.
                            final float scale = controller.getState().getScale();
                            // The view-space step is weighted by current over final scale; the
                            // ratio reaches 1 once the scale has fully arrived.
                            controller.getState().translate(deltaX * scale / targetScale, deltaY * scale / targetScale);

                            offsetsX[0] = currentX;
                            offsetsY[0] = currentY;

                            // Apply all transforms to the view.
                            controller.applyMatrix();
                        }
                    });

                    // Corners and image progress share the 300 ms duration and one interpolator,
                    // so box and image move in step.
                    animationSet.playTogether(
                            AnimationUtils2.accelerateDecelerate(ObjectAnimator.ofFloat(overlay, CropOverlay.X0, newX0)),
                            AnimationUtils2.accelerateDecelerate(ObjectAnimator.ofFloat(overlay, CropOverlay.Y0, newY0)),
                            AnimationUtils2.accelerateDecelerate(ObjectAnimator.ofFloat(overlay, CropOverlay.X1, newX1)),
                            AnimationUtils2.accelerateDecelerate(ObjectAnimator.ofFloat(overlay, CropOverlay.Y1, newY1)),
                            AnimationUtils2.accelerateDecelerate(progressAnimator)
                    );

                    animationSet.start();

                    break;
            }
        }
    };

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Read XML attributes.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CropImageView, 0, 0);
        // The civ_circleCrop attribute selects the circle overlay, defaulting to the rectangular
        // one.
        boolean circleCrop = styledAttributes.getBoolean(R.styleable.CropImageView_civ_circleCrop, false);
        styledAttributes.recycle();

        // Create image view.
        imageView = new ImageView(context);
        imageView.setDrawingCacheEnabled(true);

        // Create overlay.
        if (circleCrop) {
            overlay = new CircleOverlay(context);
        } else {
            overlay = new RectCropOverlay(context);
        }

        // Add views.
        addView(imageView);
        // Added after the image, so the overlay draws on top and gets touches first.
        addView(overlay);
    }

    /**
     * Resets the crop area to something neat and central.
     */
    public final void resetCrop() {
        // Cancels the pending re-centering and any controller animation before fitting instantly;
        // before setImage's first pre-draw there is no controller and only the cancel happens.
        cancelHide();
        if (controller != null) {
            controller.cancelAnimation();
            controller.fitImage(false);
        }
    }

    /**
     * When a layout pass occurs, reposition the overlay to cope with any changes in the size or
     * position of the view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Old geometry is read before updateCrop replaces it.
        final float oldWidth = overlay.getCropWidth();
        final float oldX0 = overlay.getX0();
        final float oldY0 = overlay.getY0();

        // Recomputes the crop measurements for the current aspect ratio.
        overlay.updateCrop(overlay.getCropAspectRatio());

        // Scaling about the old corner, then shifting by the corner's move, keeps the image fixed
        // relative to the box: width 500→250 with corner (100,50)→(60,40) scales 0.5 about
        // (100,50), then translates (-40,-10).
        final float newWidth = overlay.getCropWidth();
        final float newX0 = overlay.getX0();
        final float newY0 = overlay.getY0();

        // Scale (first).
        if (oldWidth != 0f && controller != null) controller.getState().scale(newWidth / oldWidth, oldX0, oldY0);
        // Translate (second).
        if (oldX0 != 0f && controller != null) controller.getState().translate(newX0 - oldX0, 0f);
        // Zero old values count as not yet laid out, so that shift is skipped.
        if (oldY0 != 0f && controller != null) controller.getState().translate(0f, newY0 - oldY0);
        // Update.
        if (controller != null) controller.applyMatrix();

        resetCrop();
    }

    public final CropOverlay getCropOverlay() {
        return overlay;
    }

    /**
     * Sets a new crop aspect ratio on the overlay.
     * @param ratio new value
     */
    public final void setCropRatio(float ratio, boolean animate) {
        // Needs the controller, which exists only after setImage's first pre-draw.
        overlay.setCropRatio(controller.getState().getAspect(), ratio, animate);
    }

    public CropMatrixController getCropController() {
        return controller;
    }

    public void setDelegate(CropListener delegate) {
        this.delegate = delegate;
    }

    /** Shows the supplied bitmap. */
    public final void setImage(final Bitmap bitmap, final TransformState state, final AspectRatio currentRatio, final boolean enabled, final boolean interactive) {
        // A null or recycled bitmap is ignored; the previous bitmap and controller stay.
        if (bitmap == null || bitmap.isRecycled()) return;
        this.bitmap = bitmap;

        // Set up the controller on the first pre-draw, once the image view has a size.
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed straight away so setup runs once per setImage; each call builds a new
                // controller and touch handler.
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                // Built in pre-draw because the image view has a size only after layout.
                controller = new CropMatrixController(imageView, overlay, getBitmapWidth(), getBitmapHeight());

                // Add a touch handler to manipulate the bounds.
                touchListener = new TouchHandler(getContext(), controller) {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        // Only react while touch handling is enabled.
                        if (isEnabled()) {
                            // Postpone a pending re-centering while the user interacts.
                            if (hasPendingHide()) {
                                // Only pushes back a re-centering that is already pending; it
                                // never starts one.
                                scheduleHide();
                            }
                            // While moving only the image can be touched; otherwise enable everything.
                            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                enableTouch();
                                setLinesVisible(true);
                            } else {
                                enableAll();
                                setLinesVisible(false);
                            }

                            notifyChanged();
                        }

                        return super.onTouch(v, event);
                    }
                };
                imageView.setOnTouchListener(touchListener);

                // Notify the overlay.
                overlay.setOnCropChangeListener(new RectCropOverlay.OnCropChangeListener() {
                    @Override public void onCropChange() {
                        // A crop drag cancels re-centering, refits instantly and leaves only
                        // overlay touch enabled until onCropChangeEnd.
                        cancelHide();

                        // Zoom-fit the crop area to the crop view, instantly.
                        if (controller != null) {
                            controller.fitImage(false);
                        }

                        enableOverlayTouch();

                        notifyChanged();
                    }

                    @Override public void onCropChangeEnd() {
                        enableAll();
                        scheduleHide();
                    }
                });

                // Keep the current crop state.
                controller.getState().copyFrom(state);

                // Interactive: the overlay follows the image aspect. A null or NONE ratio keeps it
                // free; any other preset is applied without animation.
                if (interactive) {
                    // Update the overlay aspect and start the crop with the current ratio.
                    overlay.updateCrop(controller.getState().getAspect());
                    // Setup AspectRatio.
                    if (currentRatio != null && currentRatio != AspectRatio.NONE) {
                        setCropRatio(currentRatio.ratio, false);
                    }

                    // Apply the crop bounds to the transform state.
                    CropUtils.applyCropTransform(controller.getState(), overlay.getCropWidth(), overlay.getX0(), overlay.getY0());
                } else {
                    // Calculate central location and scaleTo ratio.
                    final float scale = overlay.getCropWidth() / CropConstants.MAX_SIZE;
                    // scale = cropWidth / MAX_SIZE, so the image width equals the crop width:
                    // MAX_SIZE 1080 and crop 540 give scale 0.5 and width 540; an aspectRatio of
                    // 1.5 then gives height 360.
                    final float desiredWidth = CropConstants.MAX_SIZE * scale;
                    final float desiredHeight = desiredWidth / BitmapUtils.aspectRatio(bitmap);

                    // Offsets place the image center on the crop center.
                    final float offsetXDip = overlay.getCenterX() - desiredWidth / 2f;
                    final float offsetYDip = overlay.getCenterY() - desiredHeight / 2f;

                    // Apply it.
                    controller.getState().scale(scale, 0f, 0f);
                    controller.getState().translate(offsetXDip, offsetYDip);
                }

                // To make sure we are starting from a known location.
                controller.applyMatrix();

                // Update display interaction status.
                if (enabled) {
                    enableAll();
                } else {
                    disableAll();
                }

                // Returning false cancels this draw so the next frame shows the applied matrix.
                return false;
            }
        });

        // Set after the listener is registered; setup runs on the next draw.
        imageView.setImageBitmap(bitmap);
    }

    public void setLinesVisible(boolean isLinesVisible) {
        overlay.setLinesAndTransparentOverlayVisible(isLinesVisible);
    }

    public final void resetRotation() {
        if (controller != null) {
            controller.cancelAnimation();
            controller.rotate(0);
            overlay.updateCrop(controller.getState().getAspect());
        }
    }

    public final void rotateLeft() {
        if (controller != null) {
            // Rotate by -90 degrees.
            int angle = (int) (controller.getState().getRotationDegrees() - 90);
            controller.cancelAnimation();
            controller.rotate(angle);
            overlay.updateCrop(controller.getState().getAspect());
        }

        notifyChanged();
    }

    public final void rotateTo(float degrees) {
        if (controller != null) controller.zoomTo(degrees);
        // Pushes back a pending re-centering so it does not fire mid-rotation.
        if (hasPendingHide()) scheduleHide();
        notifyChanged();
    }

    public float getBitmapWidth() {
        // 0 when there is no bitmap or it was recycled.
        if (bitmap == null || bitmap.isRecycled()) return 0f;
        return bitmap.getWidth();
    }

    public float getBitmapHeight() {
        if (bitmap == null || bitmap.isRecycled()) return 0f;
        return bitmap.getHeight();
    }

    /** Enable all interactions. */
    public final void enableAll() {
        setInteractionEnabled(true, true, true, true);
    }

    /** Disable all interactions. */
    public final void disableAll() {
        setInteractionEnabled(false, false, false, false);
    }

    /**
     * Sets only the delegate's touch-state flag; image and overlay touch both turn off.
     */
    public final void enableOverlay() {
        setInteractionEnabled(true, false, false, false);
    }

    public final void enableTouch() {
        setInteractionEnabled(false, true, false, false);
    }

    public final void enableOverlayTouch() {
        setInteractionEnabled(false, false, true, false);
    }

    /**
     * info and overlay go to the delegate, matrix to the image touch handler, touch to the overlay
     * view. The parameter overlay shadows the field, hence this.overlay.
     */
    private void setInteractionEnabled(boolean info, boolean matrix, boolean touch, boolean overlay) {
        // Update display interaction status.
        if (delegate != null) {
            delegate.onTouchStateChanged(info);
            delegate.onOverlayStateChanged(overlay);
        }
        if (touchListener != null) {
            touchListener.setEnabled(matrix);
        }
        if (this.overlay != null) {
            this.overlay.setTouchEnabled(touch);
        }
    }

    public final void notifyChanged() {
        if (delegate != null) {
            delegate.onCropChanged();
        }
    }

    private boolean hasPendingHide() {
        return hideHandler.hasMessages(messageWhat);
    }

    private void cancelHide() {
        hideHandler.removeMessages(messageWhat);
    }

    /**
     * Re-posting replaces any pending message, so re-centering runs 800 ms after the last call.
     */
    private void scheduleHide() {
        hideHandler.removeMessages(messageWhat);
        hideHandler.sendMessageDelayed(Message.obtain(hideHandler, messageWhat), 800);
    }
}
