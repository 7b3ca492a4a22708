package sova.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Property;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import sova.x.R;

/**
 * An indicator of the current page position. It is drawn either as dots or as bars,
 * depending on the indicator type attribute.
 */
public class PageIndicator extends View {

    /**
     * Sets a dot's radius through setSize, so every animation step invalidates the drawable.
     */
    private static final Property<DotRenderer.Dot, Integer> sizeProperty =
            new Property<DotRenderer.Dot, Integer>(Integer.class, "size") {
                @Override public Integer get(DotRenderer.Dot dot) {
                    return dot.color;
                }
                @Override public void set(DotRenderer.Dot dot, Integer value) {
                    dot.setSize(value);
                }
            };
    /**
     * Animators using this property need an ArgbEvaluator. Interpolating packed ARGB ints directly
     * gives wrong intermediate colors.
     */
    private static final Property<DotRenderer.Dot, Integer> colorProperty =
            new Property<DotRenderer.Dot, Integer>(Integer.class, "color") {
                @Override public Integer get(DotRenderer.Dot dot) {
                    return dot.color;
                }
                @Override public void set(DotRenderer.Dot dot, Integer color) {
                    dot.setColor(color);
                }
            };

    /**
     * {@link Drawable} which renders indicator. It also provides information about intrinsic
     * size of the panel. This information can be used for setting layout parameters.
     */
    @NonNull private final Renderer renderer;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = createRenderer(context, attrs);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        renderer = createRenderer(context, attrs);
    }

    @TargetApi(21)
    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        renderer = createRenderer(context, attrs);
    }

    /**
     * Create {@link Renderer} and set it as a background drawable.
     * @param context Current app or activity context.
     * @param attrs Attribute set for custom settings.
     */
    private Renderer createRenderer(Context context, AttributeSet attrs) {
        // The dot paint may use setShadowLayer, which for shapes other than text is drawn only in
        // software on many platform versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        int indicatorType = 0;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
        if (a != null) {
            // Type 1 selects bars. Zero, a missing attribute or any other value selects dots.
            indicatorType = a.getInt(R.styleable.PageIndicator_piType, 0);
            a.recycle();
        }

        Renderer renderer;
        switch (indicatorType) {
            default:
            case 0:
                renderer = new DotRenderer(context, attrs);
                break;

            case 1:
                renderer = new BarRenderer(context, attrs);
        }
        // As the background, the renderer's invalidateSelf redraws this view, and its minimum size
        // feeds getSuggestedMinimumWidth and getSuggestedMinimumHeight.
        setBackground(renderer);
        return renderer;
    }

    public void setCountOfPages(int count) {
        renderer.setCount(count);
        // The bars' intrinsic width follows the count, and it sets this view's width.
        requestLayout();
    }

    /**
     * Notify PageIndicator to change page position.
     *
     * @param index the current page.
     * @param animated whether to animate the transition or not.
     */
    public final void setCurrentPage(int index, boolean animated) {
        renderer.setCurrentPage(index, animated);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored. The size comes only from the background renderer and the
        // view's own minimums.
        setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
    }

    /**
     * Save the state of this view.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);

        state.visibleCount = renderer.visibleCount;
        state.firstVisiblePage = renderer.firstVisiblePage;
        state.pageCount = renderer.pageCount;
        state.currentPage = renderer.currentPage;

        return state;
    }

    /**
     * Restore the state of this view.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // States not produced by onSaveInstanceState here go to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        renderer.visibleCount = ss.visibleCount;
        renderer.firstVisiblePage = ss.firstVisiblePage;
        renderer.pageCount = ss.pageCount;
        renderer.currentPage = ss.currentPage;

        // Re-applies the restored count. For dots this also clamps currentPage and rebuilds dot
        // sizes and colors without animation.
        setCountOfPages(ss.pageCount);
    }

    /**
     * Base class for all {@link Drawable}s that renders an indicator.
     */
    abstract static class Renderer extends Drawable {

        /**
         * Count of positions visible in the indicator at once.
         */
        int visibleCount = 0;

        /**
         * The first visible page in indicator.
         */
        int firstVisiblePage = 0;

        /**
         * Total count of pages.
         */
        int pageCount = 0;

        /**
         * Index position of current page.
         */
        int currentPage = 0;

        /**
         * Called when changes count of pages in pager.
         * @param count Count of pages in pager.
         */
        abstract void setCount(int count);

        /**
         * Called when pager changes its position.
         * @param position Current position in pager.
         * @param animated Animate or not indicator.
         */
        abstract void setCurrentPage(int position, boolean animated);
    }

    /**
     * The {@link Drawable} which renders dots.
     */
    private final static class DotRenderer extends Renderer {

        /**
         * Holds the size and color of {@link Dot}s.
         */
        private final class Dot {
            int size;
            int color;

            /**
             * The setters invalidate, so the drawable redraws on every change, including each
             * animation frame.
             */
            public Dot(int color, int size) {
                setColor(color);
                setSize(size);
            }

            public final void setColor(int color) {
                this.color = color;
                invalidateSelf();
            }

            public final void setSize(int size) {
                this.size = size;
                invalidateSelf();
            }
        }

        // Paint used to draw.
        final Paint paint = new Paint();

        // Dimensions.
        final int selectedRadius;
        final int unselectedRadius;
        final int arrowWidth;
        final int arrowHeight;

        // Padding between dots.
        final int dotSpacing;
        final int horizontalPadding;
        final int verticalPadding;

        // Most possible visible dots.
        final int maxDots;
        final int selectedColor;
        final int unselectedColor;
        final int animationDuration;
        final int animationDelay;
        final int shadowColor;
        // Radius of shadow.
        final float shadowRadius;
        // Offset of shadow dx.
        final float shadowDx;
        // Offset of shadow dy.
        final float shadowDy;

        final Dot[] dots; // Represents the dots on this indicator.
        final Dot rightArrowDot; // The arrow after the last dot.
        final Dot leftArrowDot; // The arrow before the first dot.
        final Path rightArrowPath; // Path used to render the right arrow at the end of the indicator.
        final Path leftArrowPath; // Path used to render the left arrow at the start of the indicator.

        /**
         * Create {@link DotRenderer} with specified selected and unselected colors and radii.
         * @param context Current app or activity context.
         * @param attrs AttributeSet containing parameters.
         */
        DotRenderer(@NonNull Context context, @NonNull AttributeSet attrs) {
            // Get the resources.
            Resources res = context.getResources();

            // Obtain attributes and extract dimensions.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);

            // Get dimensions from attributes. If they don't exist, convert dp to px and get ints.
            selectedRadius = a.getDimensionPixelSize(R.styleable.PageIndicator_piSelectedRadius,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            4, res.getDisplayMetrics()));
            unselectedRadius = a.getDimensionPixelSize(R.styleable.PageIndicator_piUnselectedRadius,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            3, res.getDisplayMetrics()));
            arrowWidth = a.getDimensionPixelSize(R.styleable.PageIndicator_piArrowWidth,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            5, res.getDisplayMetrics()));
            arrowHeight = a.getDimensionPixelSize(R.styleable.PageIndicator_piArrowHeight,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            7, res.getDisplayMetrics()));
            dotSpacing = a.getDimensionPixelSize(R.styleable.PageIndicator_piDotSpacing,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            11, res.getDisplayMetrics()));
            horizontalPadding = a.getDimensionPixelSize(R.styleable.PageIndicator_piHorizontalPadding,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            9, res.getDisplayMetrics()));

            // Get integers and colors from attributes, set some defaults.
            maxDots = a.getInteger(R.styleable.PageIndicator_piMaxDots, 5);
            selectedColor = a.getColor(R.styleable.PageIndicator_piSelectedColor, Color.WHITE);
            unselectedColor = a.getColor(R.styleable.PageIndicator_piUnselectedColor, 0x66FFFFFF);

            // Get the animation duration and delay.
            animationDuration = a.getInteger(R.styleable.PageIndicator_piAnimationDuration, 200);
            animationDelay = a.getInteger(R.styleable.PageIndicator_piAnimationDelay, 0);

            // A zero default means no vertical padding and no shadow.
            verticalPadding = a.getDimensionPixelSize(R.styleable.PageIndicator_piVerticalPadding, 0);
            shadowRadius = a.getDimensionPixelSize(R.styleable.PageIndicator_piShadowRadius, 0);
            shadowDx = a.getDimensionPixelSize(R.styleable.PageIndicator_piShadowDx, 0);
            shadowDy = a.getDimensionPixelSize(R.styleable.PageIndicator_piShadowDy, 0);
            shadowColor = a.getColor(R.styleable.PageIndicator_piShadowColor, Color.TRANSPARENT);

            // Recycle attributes.
            a.recycle();

            // Create arrow paths.
            rightArrowPath = new Path();
            // The path is centered on y = 0 because draw translates to the vertical center.
            // Integer halving loses a pixel on odd heights: 7 gives an arrow 6 high.
            rightArrowPath.moveTo(arrowWidth, 0);
            rightArrowPath.lineTo(0, -arrowHeight / 2);
            rightArrowPath.lineTo(0, arrowHeight / 2);
            rightArrowPath.close();

            leftArrowPath = new Path();
            // The left arrow's tip is at x = 0 and its base is at x = arrowWidth.
            leftArrowPath.moveTo(0, 0);
            leftArrowPath.lineTo(arrowWidth, -arrowHeight / 2);
            leftArrowPath.lineTo(arrowWidth, arrowHeight / 2);
            leftArrowPath.close();

            // Instantiate the dots.
            dots = new Dot[maxDots];
            for (int i = 0; i < dots.length; i++) {
                dots[i] = (i == 0) ? new Dot(selectedColor, selectedRadius) :
                        new Dot(unselectedColor, unselectedRadius);
            }

            // Instantiate arrows.
            rightArrowDot = new Dot(Color.TRANSPARENT, unselectedColor);
            leftArrowDot = new Dot(Color.TRANSPARENT, unselectedColor);

            paint.setAntiAlias(true);

            // Specify shadow layer for paint if shadow color present.
            if (shadowColor != Color.TRANSPARENT) {
                paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            }
        }

        /**
         * Reset the count of pages.
         */
        public final void setCount(int count) {
            // A negative count is treated as 0. The current page is then re-clamped without
            // animation.
            pageCount = (count > 0) ? count : 0;
            setCurrentPage(currentPage, false);
            invalidateSelf();
        }

        /**
         * Notify Dots to change page position.
         * @param index the current page.
         * @param animated whether to animate the transition or not.
         */
        @SuppressWarnings("unchecked")
        public final void setCurrentPage(int index, boolean animated) {
            // If the index is negative, set it to zero.
            index = (index > 0) ? index : 0;
            // If the index is larger than number of dots, set it to the largest possible index.
            index = (index >= pageCount) ? (pageCount - 1) : index;

            // New positions of the dots.
            int newFirstVisiblePageNumber = (firstVisiblePage >= 0) ? firstVisiblePage : 0;
            // Window example with maxDots 5 and 10 pages. First visible 0 and index 6 give new
            // first 6 - 5 + 1 = 2 and slot 4. First visible 7 is pulled back to 5. With 3 pages,
            // first becomes max(3 - 5, 0) = 0.
            visibleCount = maxDots;
            if (newFirstVisiblePageNumber + visibleCount > pageCount) {
                // Scrolled to end.
                newFirstVisiblePageNumber = pageCount - visibleCount;
                newFirstVisiblePageNumber =
                        (newFirstVisiblePageNumber > 0) ? newFirstVisiblePageNumber : 0;
            } else if (index > newFirstVisiblePageNumber + visibleCount - 1) {
                // Select next.
                newFirstVisiblePageNumber = index - visibleCount + 1;
            } else if (index < newFirstVisiblePageNumber) {
                // Select previous.
                newFirstVisiblePageNumber = index;
            }

            // Number of visible dots.
            final int dotCount = Math.min(maxDots, pageCount);
            // Position of the selected page among the visible dots.
            final int selectedIndex = Math.min(index - newFirstVisiblePageNumber, dotCount - 1);

            if (animated) {
                // Make animation for all indicator dots.
                final List<Animator> animators = new ArrayList<>();
                ArgbEvaluator argbEvaluator = new ArgbEvaluator();
                int duration = animationDuration;

                for (int i = 0; i < dotCount; i++) {
                    int newDotRadius = (i == selectedIndex) ? selectedRadius : unselectedRadius;
                    int newDotColor = (i == selectedIndex) ? selectedColor : unselectedColor;

                    // Only dots whose size or color change get animators, so unchanged dots are
                    // not restarted.
                    if (dots[i].size != newDotRadius || dots[i].color != newDotColor) {
                        animators.add(ObjectAnimator
                                .ofInt(dots[i], sizeProperty, dots[i].size, newDotRadius)
                                .setDuration(animationDuration));

                        ValueAnimator colorAnimator = ObjectAnimator
                                .ofInt(dots[i], colorProperty, dots[i].color, newDotColor)
                                .setDuration(animationDuration);
                        colorAnimator.setEvaluator(argbEvaluator);
                        animators.add(colorAnimator);
                    }
                }

                // Animate arrows depend on animation type.
                if (isLeftArrowVisible(newFirstVisiblePageNumber, index) && isLeftArrowVisible(
                        firstVisiblePage, currentPage)) {
                    duration = animateArrow(leftArrowDot, argbEvaluator, animators, duration);
                } else if (isRightArrowVisible(newFirstVisiblePageNumber, index) &&
                        isRightArrowVisible(firstVisiblePage, currentPage)) {
                    duration = animateArrow(rightArrowDot, argbEvaluator, animators, duration);
                }

                // Finish animators.
                if (!animators.isEmpty()) {
                    // setDuration on an AnimatorSet replaces the durations of the animations it
                    // plays, so every child runs for duration, including the delay added for an
                    // arrow.
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animators);
                    animatorSet.setDuration(duration);
                    animatorSet.start();
                }
            } else {
                // Fields are assigned directly, without per-dot invalidation. A single
                // invalidateSelf follows below.
                for (int i = 0; i < dotCount; i++) {
                    dots[i].size = (i == selectedIndex) ? selectedRadius : unselectedRadius;
                    dots[i].color = (i == selectedIndex) ? selectedColor : unselectedColor;
                    rightArrowDot.color = leftArrowDot.color = unselectedColor;
                }
            }

            // Stored only after the animators are built, because the arrow checks above read the
            // previous firstVisiblePage and currentPage.
            currentPage = index;
            firstVisiblePage = newFirstVisiblePageNumber;
            invalidateSelf();
        }

        /**
         * Make actions to hiding arrow and color it.
         * @param arrowToAnimate Which arrow to animate - left or right.
         * @param argbEvaluator Evaluator for colours.
         * @param animators List of prepared animators.
         * @param duration Duration of animation.
         * @return Duration of animation with delay.
         */
        private int animateArrow(Dot arrowToAnimate, ArgbEvaluator argbEvaluator,
                                          List<Animator> animators, int duration) {
            // Make animations to showing and hiding arrows to indicator.
            ValueAnimator colorAnimationShow = ObjectAnimator
                    .ofInt(arrowToAnimate, "color", arrowToAnimate.color, selectedColor)
                    .setDuration(animationDuration);
            colorAnimationShow.setEvaluator(argbEvaluator);

            ValueAnimator colorAnimationHide = ObjectAnimator
                    .ofInt(arrowToAnimate, "color", selectedColor, unselectedColor)
                    .setDuration(animationDuration);
            colorAnimationHide.setEvaluator(argbEvaluator);
            // The fade back to the unselected color starts animationDelay after the show finishes.
            colorAnimationHide.setStartDelay(animationDelay);

            final AnimatorSet allColorsAnimation = new AnimatorSet();
            allColorsAnimation.playSequentially(colorAnimationShow, colorAnimationHide);
            animators.add(allColorsAnimation);

            // Increase animation duration for the delay.
            duration += animationDelay;

            return duration;
        }

        /**
         * Make check whether is left arrow to hide it.
         * @param firstVisible First visible page on pager.
         * @param index New position in indicator.
         * @return true if left arrow must animated.
         */
        private boolean isLeftArrowVisible(int firstVisible, int index) {
            // Shown when the selection sits in the first slot, earlier pages exist and the pages
            // fill every slot.
            return firstVisible == index && firstVisible > 0 && pageCount >= maxDots;
        }

        /**
         * Make check whether is right arrow to hide it.
         * @param firstVisible First visible page on pager.
         * @param index New position in indicator.
         * @return true if right arrow must animated.
         */
        private boolean isRightArrowVisible(int firstVisible, int index) {
            // Shown when the selection sits in the last slot, later pages exist and the pages fill
            // every slot.
            return index == firstVisible + visibleCount - 1 && index < pageCount - 1 &&
                    pageCount >= maxDots;
        }

        @Override
        public final int getMinimumHeight() {
            // With defaults, 2 × 4dp and 2 × 3dp lose to... the largest of 8dp, 6dp and the 7dp
            // arrow is 8dp, plus twice the vertical padding.
            return Math.max(Math.max(selectedRadius * 2, unselectedRadius * 2), arrowHeight) +
                    verticalPadding * 2;
        }

        @Override
        public final int getMinimumWidth() {
            // LeftArrowWidth + horizontalPadding + dotsLength + rightArrowWidth + horizontalPadding;
            return (maxDots - 1) * dotSpacing  + horizontalPadding * 2 + arrowWidth * 2;
        }

        @Override
        public final void draw(@NonNull Canvas canvas) {
            // Save the current canvas.
            canvas.save();

            // Center draw vertically.
            canvas.translate(0, getBounds().centerY());

            // Render left arrow if necessary.
            if (isLeftArrowVisible(firstVisiblePage, currentPage)) {
                paint.setColor(leftArrowDot.color);
                canvas.drawPath(leftArrowPath, paint);
            }

            // Translate dots to the center if there are fewer pages than dots.
            if (pageCount < maxDots) {
                // Centers fewer dots in the full-width area. With 5 slots, 2 pages and 11 px
                // spacing, the shift is 3 × 11 / 2 = 16 px.
                canvas.translate((maxDots - pageCount) * dotSpacing / 2, 0);
            }

            // Move past the left arrow and padding to the first dot.
            canvas.translate(horizontalPadding + arrowWidth, 0);

            // There can be fewer pages than the maximum number of visible dots.
            final int dotsLength = Math.min(maxDots, pageCount);
            // Draw dots to canvas.
            for (int i = 0; i < dotsLength; i++) {
                paint.setColor(dots[i].color);
                canvas.drawCircle(i * dotSpacing, 0, dots[i].size, paint);
            }

            // Render right arrow if necessary.
            if (isRightArrowVisible(firstVisiblePage, currentPage)) {
                // Measured from the first dot's center using maxDots. The right arrow needs
                // pageCount >= maxDots, so no centering shift applies here.
                canvas.translate((maxDots - 1) * dotSpacing + horizontalPadding, 0);

                paint.setColor(rightArrowDot.color);
                canvas.drawPath(rightArrowPath, paint);
            }

            canvas.restore();
        }

        @Override
        public final void setAlpha(int alpha) {
            // Alpha and color filter act on the shared paint, so they reach dots and arrows
            // together.
            paint.setAlpha(alpha);
        }

        @Override
        public final void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public final int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }

    /**
     * Implementation of {@link Drawable} for bars.
     */
    private final static class BarRenderer extends Renderer {

        Drawable unselectedDrawable;
        Drawable selectedDrawable;

        // Paint used to draw.
        final Paint paint = new Paint();

        // Vertical padding.
        final int verticalPadding;

        // Indent to elements at vertical center.
        final int halfHeight;

        /**
         * Create {@link BarRenderer}.
         * @param context Activity or application context.
         * @param attrs AttributeSet containing parameters associated with this {@link View}.
         */
        public BarRenderer(@NonNull Context context, @NonNull AttributeSet attrs) {
            // Obtain attributes and extract dimensions.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);

            // Get the drawables.
            unselectedDrawable = a.getDrawable(R.styleable.PageIndicator_piUnselectedDrawable);
            selectedDrawable = a.getDrawable(R.styleable.PageIndicator_piSelectedDrawable);

            // Get other important measurements to draw the bars.
            verticalPadding = a.getDimensionPixelSize(R.styleable.PageIndicator_piVerticalPadding, 0);
            // Bar mode needs both drawable attributes. Heights and the vertical center come from
            // the selected drawable.
            halfHeight = selectedDrawable.getIntrinsicHeight() / 2;

            // Recycle the typed array.
            a.recycle();
        }

        public final void setCount(int count) {
            // Unlike dots, the count and page are stored as given.
            pageCount = count;
            invalidateSelf();
        }

        /**
         * Notify Bars to change page position.
         * @param index the current page.
         * @param animated whether to animate the transition or not.
         */
        public final void setCurrentPage(int index, boolean animated) {
            currentPage = index;
            invalidateSelf();
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            canvas.save();

            // Translate so that the bars are drawn at center.
            canvas.translate(0, getBounds().centerY());

            // Draw all the bar on the canvas.
            for (int i = 0; i < pageCount; i++) {
                // Bars sit side by side from x = 0. With a 20 px drawable, bar 3 spans 60 to 80.
                if (i == currentPage) {
                    // Set selected drawable's bounds & draw it.
                    selectedDrawable.setBounds(
                            unselectedDrawable.getIntrinsicWidth() * i, -halfHeight,
                            selectedDrawable.getIntrinsicWidth() * (i + 1), halfHeight);
                    selectedDrawable.draw(canvas);
                } else {
                    // Set unselected drawable's bounds & draw it.
                    unselectedDrawable.setBounds(
                            unselectedDrawable.getIntrinsicWidth() * i, -halfHeight,
                            unselectedDrawable.getIntrinsicWidth() * (i + 1), halfHeight);
                    unselectedDrawable.draw(canvas);
                }
            }

            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getIntrinsicHeight() {
            // Through the Drawable defaults, this and the intrinsic width become the view's
            // minimum size.
            return unselectedDrawable.getIntrinsicHeight() + verticalPadding;
        }

        @Override
        public int getIntrinsicWidth() {
            // The width grows with the page count: 7 pages of 20 px give 140.
            return unselectedDrawable.getIntrinsicWidth() * pageCount;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }

    /**
     * Carries the renderer's position fields across recreation.
     */
    static class SavedState extends BaseSavedState {
        /**
         * Count of positions visible in the indicator at once.
         */
        int visibleCount = 0;

        /**
         * The first visible page in indicator.
         */
        int firstVisiblePage = 0;

        /**
         * Total count of pages.
         */
        int pageCount = 0;

        /**
         * Index position of current page.
         */
        int currentPage = 0;

        private SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // The read order must match the write order in writeToParcel.
            visibleCount = in.readInt();
            firstVisiblePage = in.readInt();
            pageCount = in.readInt();
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibleCount);
            out.writeInt(firstVisiblePage);
            out.writeInt(pageCount);
            out.writeInt(currentPage);
        }

        @SuppressWarnings("UnusedDeclaration")
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
