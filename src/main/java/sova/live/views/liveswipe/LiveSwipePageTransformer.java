/*
 * Animates live pages as a view pager scrolls. A page coming in from the right fades and shrinks
 * its inner card, while a page moving left slides normally. The page registered through setCurrent
 * also moves a separate container, so setContainer must be called before that page is transformed.
 */
package sova.live.views.liveswipe;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import sova.x.live.views.live.LiveView;

public final class LiveSwipePageTransformer implements ViewPager.PageTransformer {

    private int setCurrent;
    private LiveView currentView;
    private ViewGroup container;

    public final void setContainer(ViewGroup container) {
        this.container = container;
    }

    @Override
    public final void transformPage(View page, float position) {
        // The cast assumes every page is a LiveView; a null page skips this block but still
        // reaches the container check.
        LiveView liveView = (LiveView) page;
        if (liveView != null) {
            int width = liveView.getWidth();
            if (position < -1f) { // [-Infinity,-1) This page is way off-screen to the left.
                liveView.setAlpha(0f);
            } else if (position <= 0f) { // [-1,0]  Use the default slide transition when moving to the left page.
                liveView.setAlpha(1f);
                liveView.setTranslationX(0f);
                liveView.setScaleX(1f);
                liveView.setScaleY(1f);
            } else if (position <= 1f) { // (0,1]    Fade the page out.
                // Only the first-child card fades, shifts and scales, so the page itself stays
                // opaque.
                FrameLayout cardView = (FrameLayout) liveView.getChildAt(0);
                liveView.setAlpha(1f);
                cardView.setAlpha(1f - position);
                // Shifting by width times -position cancels the pager's own slide, so the card
                // stays in place while it fades: at 0.5 on a 1080-pixel page it moves -540.
                cardView.setTranslationX(width * -position);
                // Scale runs from 1.0 at position 0 to 0.85 at position 1; at 0.5 it is about
                // 0.925.
                float scaleFactor = 0.85f + (1f - Math.abs(position)) * 0.14999998f;
                cardView.setScaleX(scaleFactor);
                cardView.setScaleY(scaleFactor);
            } else { // (1,+Infinity]  This page is way off-screen to the right.
                liveView.setAlpha(0f);
            }
        }
        // Only the page set through setCurrent moves the container.
        if (currentView == page) {
            View containerView = container;
            final int width = containerView.getWidth();
            if (position < -1f) { // [-Infinity,-1) This page is way off-screen to the left.
                containerView.setAlpha(0f);
            } else if (position <= 0f) {
                // [-1,0]  Move the container along with the page.
                containerView.setAlpha(1f);
                // Moving left, the container follows the page: at -0.5 with width 1080 it shifts
                // -540.
                containerView.setTranslationX(width * position);
                containerView.setScaleX(1f);
                containerView.setScaleY(1f);
            } else if (position <= 1f) {
                containerView.setAlpha(1f - position);
                containerView.setTranslationX(0);
                float scaleFactor = 0.85f + 0.14999998f * (1f - Math.abs(position));
                containerView.setScaleX(scaleFactor);
                containerView.setScaleY(scaleFactor);
            } else { // (1,+Infinity]  This page is way off-screen to the right.
                containerView.setAlpha(0f);
            }
        }
    }

    public final void setCurrent(int index, LiveView view) {
        setCurrent = index;
        currentView = view;
    }

    /**
     * Returns both the page and its first-child card to identity alpha, scale and translation.
     */
    public static void resetView(LiveView view) {
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);

        LiveView liveView = view;
        FrameLayout cardView = (FrameLayout) liveView.getChildAt(0);
        cardView.setAlpha(1f);
        cardView.setTranslationX(0f);
        cardView.setScaleX(1f);
        cardView.setScaleY(1f);
    }

    public final void resetContainer() {
        container.setAlpha(1f);
        container.setTranslationX(0f);
        container.setScaleX(1f);
        container.setScaleY(1f);
    }
}
