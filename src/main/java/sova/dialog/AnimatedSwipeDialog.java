/*
 * Opens a dialog whose content view grows out of a rectangle supplied by a DialogHost and, on
 * dismiss, either shrinks back into that rectangle or fades out. Show and dismiss each wait for
 * the next pre-draw pass so that measured sizes and screen positions are available, then build one
 * AnimatorSet that scales and translates the content view, animates the swipe layout's volume,
 * video alpha and background alpha, and animates the clip bounds of the subclass's clip views. The
 * animatorSet field holds whichever set is current and is cleared when that set ends. The
 * dismissed flag and the set's state decide whether a swipe may still close the dialog.
 */
package sova.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.RectEvaluator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sova.x.ViewUtils;
import sova.media.MediaFocusManager;
import sova.x.ui.CubicBezierInterpolator;
import sova.x.ui.layout.AbstractSwipeLayout;
import sova.x.ui.layout.SwipeLayout;

/**
 * Диалоги с открытием и закрытием с анимацией сдвиг/масштабирование
 */
public abstract class AnimatedSwipeDialog
        extends Dialog
        implements DialogInterface.OnShowListener, AbstractSwipeLayout.SwipeNavigationCallback {
    
    /**
     * Shared by the enter and both exit sets, so opening and closing follow the same easing curve.
     */
    public static final Interpolator ANIMATION_INTERPOLATOR;
    static {
        ANIMATION_INTERPOLATOR = new CubicBezierInterpolator(0.58, 0.77, 0.5, 1.0);
    }
    
    /**
     * Inflated from getLayoutId() and set as the dialog's content. Its navigation callback is this
     * dialog, so swipe events arrive in the overrides below.
     */
    protected final AbstractSwipeLayout swipeLayout;
    /**
     * The enter or exit set currently built, or null once its onAnimationEnd has run. A set is
     * only stored here inside a pre-draw listener.
     */
    AnimatorSet animatorSet;
    
    /**
     * Supplies the source rectangle and offsets for the geometry and is told when the enter
     * animation ends and when the exit starts.
     */
    final DialogHost host;
    /**
     * When false, the enter set keeps its structure but runs with zero duration, so the content
     * jumps straight to full size.
     */
    final boolean animated;
    
    /**
     * Set by the first dismiss or swipe dismissal and never reset. A running set only counts as an
     * enter set while this is still false.
     */
    private boolean dismissed;
    /**
     * When true, dismiss takes the fade branch even if the host asks for an animated dismiss.
     */
    protected boolean skipExitAnimation;
    
    /**
     * getLayoutId() is called here, before any subclass constructor body runs, so it must not
     * depend on subclass fields. The inflated root must be an AbstractSwipeLayout or the cast
     * throws.
     */
    public AnimatedSwipeDialog(Context context, @NonNull DialogHost host, boolean animated, int themeId) {
        super(context, themeId);
        this.swipeLayout = (AbstractSwipeLayout)View.inflate(context, getLayoutId(), null);
        swipeLayout.setNavigationCallback(this);
        this.animated = animated;
        this.host = host;
        
        setContentView(swipeLayout);
        setOnShowListener(this);
        // Paired with the updateFocus(false, false) calls in dismiss and onSwipeDismissed.
        MediaFocusManager.updateFocus(true, false);
    }
    
    /**
     * Both exit paths call this from their onAnimationEnd, and the swipe path calls it before the
     * dialog is closed.
     */
    protected void notifyHostClose() {
        if(host != null) host.onExitStart();
    }
    
    @Override
    public void dismiss() {
        // Computed before dismissed is set, so only a set that started before the first dismiss is
        // treated as the enter animation.
        final boolean entering = !dismissed && animatorSet != null && animatorSet.isRunning();
        dismissed = true;
        MediaFocusManager.updateFocus(false, false);
        if(entering) {
            // A running enter set jumps to its end state so the exit animation starts from rest.
            animatorSet.end();
        }
        // Shrink branch: the content returns to the host's source rectangle. The else branch only
        // fades.
        if(host.isAnimatedDismiss() && !skipExitAnimation) {
            // Only one set runs at a time. A call while the exit set is running starts no second
            // exit animation.
            if(animatorSet == null || !animatorSet.isRunning()) {
                final View view = getContentView();
                view.clearAnimation();
                
                // The geometry needs measured sizes and screen positions, so the work waits for
                // the next pre-draw pass.
                view.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Removed first so the listener runs exactly once. Returning true lets
                            // that frame draw.
                            view.getViewTreeObserver().removeOnPreDrawListener(this);
                            
                            final int[] wl = new int[] {0, 0};
                            view.getLocationOnScreen(wl);
                            // Taken in screen coordinates. Subtracting the view's own screen
                            // position (wl) below turns it into translation values.
                            final Rect r = host.getSourceRect();
                            
                            // Определяем матрицу обрезки
                            final int width = r.width();
                            final int height = r.height();
                            // The larger of the two ratios makes the scaled view cover the source
                            // in both directions. For a 200x100 source and a 1000x2000 view the
                            // ratio is max(0.2, 0.05) = 0.2.
                            float itemRatio = width / (float)view.getWidth();
                            itemRatio = Math.max(itemRatio, (height / (float)view.getHeight()));
                            final float aspect = width / (float)height;
                            final float childAspect = view.getWidth() / (float)view.getHeight();
                            
                            float top = r.top;
                            float left = r.left;
                            left -= wl[0];
                            top -= wl[1];
                            
                            int clipTop = 0;
                            int clipLeft = 0;
                            if (aspect != childAspect) {
                                // A source that is wider than the view is covered by matching
                                // widths, so the extra height is split evenly above and below. In
                                // the example: offset = (2000*0.2 - 100)/2 = 150 scaled px, and
                                // clipTop = round(150/0.2) = 750 unscaled px. That trims 1500 of
                                // the 2000 rows, leaving 500*0.2 = 100.
                                if (aspect > childAspect) {
                                    final float offset = ((view.getHeight() * itemRatio) - height) / 2.0F;
                                    clipTop = Math.round(offset / itemRatio);
                                    top -= offset;
                                } else {
                                    // Mirror case for a source that is taller than the view. For a
                                    // 100x200 source and a 1000x1000 view the ratio is 0.2, offset
                                    // = (200 - 100)/2 = 50, and clipLeft = 250.
                                    final float offset = ((view.getWidth() * itemRatio) - width) / 2.0F;
                                    clipLeft = Math.round(offset / itemRatio);
                                    left -= offset;
                                }
                            }
                            
                            // The pivot is at the top-left so that translation plus scale maps the
                            // view's origin directly onto the (left, top) computed above.
                            view.setPivotX(0.0F);
                            view.setPivotY(0.0F);
                            view.setScaleX(itemRatio);
                            view.setScaleY(itemRatio);
                            view.setTranslationX(left);
                            view.setTranslationY(top);
                            
                            final List<Animator> animators = new ArrayList<>();
                            // Runs from full size and zero translation to the source geometry.
                            // Volume, video alpha and background alpha fall from their current
                            // values to 0.
                            animators.add(ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0F, itemRatio));
                            animators.add(ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0F, itemRatio));
                            animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0.0F, left));
                            animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0.0F, top));
                            animators.add(ObjectAnimator.ofFloat(swipeLayout, SwipeLayout.VOLUME, swipeLayout.getVolume(), 0));
                            
                            animators.add(ObjectAnimator.ofFloat(swipeLayout, SwipeLayout.VIDEO_VIEWS_ALPHA, swipeLayout.getVideoViewsAlpha(), 0));
                            animators.add(ObjectAnimator.ofInt(swipeLayout, SwipeLayout.BACKGROUND_ALPHA, swipeLayout.getBackgroundAlpha(), 0));
                            
                            final View animatedView = getAnimatedView();
                            if (animatedView != null) {
                                animatedView.setAlpha(0);
                                animatedView.setVisibility(View.VISIBLE);
                                // Three keyframes hold the alpha at 0 for the first half of the
                                // 300 ms, then raise it to 1 over the second half.
                                animators.add(ObjectAnimator.ofFloat(animatedView, View.ALPHA, 0, 0, 1));
                            }

                            // ofs[0] is added to the top trim and ofs[1] to the bottom trim. Both
                            // are divided by itemRatio so that scaled pixels become the clip
                            // view's unscaled pixels.
                            final int[] ofs = host.getSourceOffset();
                            for(View clipView : getClipViews()) {
                                if(clipView.getVisibility() != View.GONE) {
                                    // r1 is the clip view's full area and r2 the area trimmed to
                                    // the source crop. Views that are GONE get no animator.
                                    final Rect r1 = new Rect(0, clipView.getTop(), clipView.getRight() - clipView.getLeft(), clipView.getBottom());
                                    final Rect r2 = new Rect(
                                        Math.max(0, clipLeft - clipView.getLeft()),
                                        Math.max(0, clipView.getTop() + clipTop + Math.round(ofs[0] / itemRatio)),
                                        clipView.getRight() - clipLeft,
                                        clipView.getBottom() - clipTop - Math.round(ofs[1] / itemRatio));
                                    // Animated by property name, so this needs View.setClipBounds
                                    // and getClipBounds.
                                    final ObjectAnimator oa = ObjectAnimator.ofObject(clipView, "clipBounds", new RectEvaluator(), r1, r2);
                                    animators.add(oa);
                                }
                            }

                            animatorSet = new AnimatorSet();
                            animatorSet.playTogether(animators);
                            // The field is cleared before the host is notified, then
                            // super.dismiss() closes the window.
                            animatorSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    animatorSet = null;
                                    notifyHostClose();
                                    finishDismiss();
                                }
                            });
                            animatorSet.setDuration(300);
                            animatorSet.setInterpolator(ANIMATION_INTERPOLATOR);
                            animatorSet.start();
                            return true;
                        }
                    });
            }
        } else {
            // Fade branch: the view stays where it is and only the alpha, volume and layout alphas
            // fall to 0.
            final View view = getContentView();
            view.clearAnimation();
            view.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            view.getViewTreeObserver().removeOnPreDrawListener(this);
                            
                            // Sets the pivot to the top-left, as the other paths do, although this
                            // set does not scale the view.
                            view.setPivotX(0);
                            view.setPivotY(0);
                            
                            animatorSet = new AnimatorSet();
                            animatorSet.playTogether(
                                    ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0),
                                    ObjectAnimator.ofFloat(swipeLayout, SwipeLayout.VOLUME, swipeLayout.getVolume(), 0),
                                    ObjectAnimator.ofFloat(swipeLayout, SwipeLayout.VIDEO_VIEWS_ALPHA, swipeLayout.getVideoViewsAlpha(), 0),
                                    ObjectAnimator.ofInt(swipeLayout, SwipeLayout.BACKGROUND_ALPHA, swipeLayout.getBackgroundAlpha(), 0));
                            animatorSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    animatorSet = null;
                                    notifyHostClose();
                                    // The window is closed 100 ms after the fade ends, not within
                                    // the end callback.
                                    ViewUtils.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finishDismiss();
                                        }
                                    }, 100);
                                }
                            });
                            animatorSet.setDuration(300);
                            animatorSet.setInterpolator(ANIMATION_INTERPOLATOR);
                            animatorSet.start();
                            return true;
                        }
                    });
        }
    }
    
    /**
     * Closes the window with the base Dialog behaviour and no animation. Both exit sets end here.
     */
    protected final void finishDismiss() {
        super.dismiss();
    }
    
    /**
     * False once the dialog is dismissed, or while a set has been started and has not ended.
     */
    public final boolean canSwipeDismiss() {
        return !dismissed && (animatorSet == null || !animatorSet.isStarted());
    }
    
    /**
     * A completed swipe closes at once: it skips the overridden dismiss() and both exit sets, but
     * still releases focus and notifies the host.
     */
    public final void onSwipeDismissed() {
        dismissed = true;
        MediaFocusManager.updateFocus(false, false);
        notifyHostClose();
        super.dismiss();
    }

    /**
     * Swiping is always enabled here. Subclasses can override the start, progress and cancel
     * hooks.
     */
    @Override public final boolean isSwipeDisabled() { return false; }
    @Override public void onSwipeStart() { }
    public void onSwipeProgress(float progress) { }
    @Override public void onSwipeCancel() { }
    /**
     * A swipe that asks to dismiss goes through the animated dismiss() above.
     */
    @Override public void onSwipeDismiss() { dismiss(); }
    public float getSwipeProgress() { return 0.0F; }
    
    /**
     * Runs as this dialog's own OnShowListener (registered in the constructor) and starts the
     * reverse of the shrink: content grows from the source rectangle to full size.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        final View view = getContentView();
        
        view.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    
                    final int[] wl = new int[] {0, 0};
                    view.getLocationOnScreen(wl);
                    final Rect r = host.getSourceRect();
                    
                    // Определяем матрицу обрезки
                    final int width = r.width();
                    final int height = r.height();
                    // Same geometry as the shrink branch of dismiss, so opening and closing use
                    // the same source crop.
                    float itemRatio = width / (float)view.getWidth();
                    itemRatio = Math.max(itemRatio, (height / (float)view.getHeight()));
                    final float aspect = width / (float)height;
                    final float childAspect = view.getWidth() / (float)view.getHeight();

                    float top = r.top;
                    float left = r.left;
                    left -= wl[0];
                    top -= wl[1];
                    
                    int clipTop = 0;
                    int clipLeft = 0;
                    if (aspect != childAspect) {
                        if (aspect > childAspect) {
                            final float offset = ((view.getHeight() * itemRatio) - height) / 2.0F;
                            clipTop = Math.round(offset / itemRatio);
                            top -= offset;
                        } else {
                            final float offset = ((view.getWidth() * itemRatio) - width) / 2.0F;
                            clipLeft = Math.round(offset / itemRatio);
                            left -= offset;
                        }
                    }
                    
                    // Clamped so that neither trim is negative.
                    clipTop = Math.max(0, clipTop);
                    clipLeft = Math.max(0, clipLeft);
                    
                    // Places the view on the source rectangle before the frame draws, and sets the
                    // background alpha to 0, so the first visible frame matches the thumbnail.
                    view.setPivotX(0.0F);
                    view.setPivotY(0.0F);
                    view.setScaleX(itemRatio);
                    view.setScaleY(itemRatio);
                    view.setTranslationX(left);
                    view.setTranslationY(top);
                    swipeLayout.setBackgroundAlpha(0);
                    swipeLayout.setVolume(swipeLayout.getVolume());
                    
                    final List<Animator> animators = new ArrayList<>();
                    // The reverse of the exit set: scale and translation return to identity,
                    // volume rises to 1 and the background alpha goes from 0 to 255.
                    animators.add(ObjectAnimator.ofFloat(view, View.SCALE_X, itemRatio, 1.0F));
                    animators.add(ObjectAnimator.ofFloat(view, View.SCALE_Y, itemRatio, 1.0F));
                    animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, left, 0.0F));
                    animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, top, 0.0F));
                    animators.add(ObjectAnimator.ofFloat(swipeLayout, SwipeLayout.VOLUME, swipeLayout.getVolume(), 1));
                    animators.add(ObjectAnimator.ofInt(swipeLayout, SwipeLayout.BACKGROUND_ALPHA, 0, 255));
                    
                    final int[] ofs = host.getSourceOffset();
                    for(View clipView : getClipViews()) {
                        if(clipView.getVisibility() != View.GONE) {
                            final Rect r1 = new Rect(0, clipView.getTop(), clipView.getRight() - clipView.getLeft(), clipView.getBottom());
                            final Rect r2 = new Rect(
                                Math.max(0, clipLeft - clipView.getLeft()),
                                Math.max(0, clipView.getTop() + clipTop + Math.round(ofs[0] / itemRatio)),
                                clipView.getRight() - clipLeft,
                                clipView.getBottom() - clipTop - Math.round(ofs[1] / itemRatio));
                            // Runs from the trimmed r2 to the full r1. Setting r2 immediately
                            // hides the cropped margins in the first frame.
                            final ObjectAnimator oa = ObjectAnimator.ofObject(clipView, "clipBounds", new RectEvaluator(), r2, r1);
                            animators.add(oa);
                            
                            clipView.setClipBounds(r2);
                        }
                    }
                    
                    animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animators);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The clip bounds are reset to null once the clip views are fully
                            // open.
                            for(View v : getClipViews()) {
                                v.setClipBounds(null);
                            }
                            animatorSet = null;
                            host.onEnterAnimationEnd();
                        }
                    });
                    // With animated false, the set still runs and its end listener still fires, so
                    // the clip reset and onEnterAnimationEnd still happen.
                    animatorSet.setDuration(animated ? 300 : 0);
                    animatorSet.setInterpolator(ANIMATION_INTERPOLATOR);
                    // The start is delayed 100 ms. The null check skips the start if the field has
                    // been cleared by then.
                    ViewUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(animatorSet != null) {
                                animatorSet.start();
                            }
                        }
                    }, 100);
                    return true;
                }
            });
    }
    
    /**
     * Called from the constructor, before subclass initialisation.
     */
    protected abstract int getLayoutId();
    /**
     * The view that is measured, scaled and translated. Every path uses it inside pre-draw
     * listeners.
     */
    protected abstract View getContentView();
    
    /**
     * May return null. When it returns a view, that view is made visible and faded in during the
     * shrink exit.
     */
    @Nullable
    protected abstract View getAnimatedView();
    /**
     * Views whose clip bounds crop the content to the source's aspect ratio.
     */
    protected abstract Set<View> getClipViews();

    /**
     * getSourceOffset() must return at least two entries: the first adds to the top trim and the
     * second to the bottom trim.
     */
    public interface DialogHost {
        Rect getSourceRect();
        int[] getSourceOffset();
        boolean isAnimatedDismiss();
        void onEnterAnimationEnd();
        void onExitStart();
    }
    
}
