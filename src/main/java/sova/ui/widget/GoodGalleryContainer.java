package sova.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds a market item's photo pager and its page indicator. On a phone the gallery is as high as it is wide; on a
 * tablet's header it takes three quarters of its width.
 */
public class GoodGalleryContainer extends FrameLayout {

    private boolean isTablet;

    public GoodGalleryContainer(Context context) {
        super(context);
    }

    public GoodGalleryContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsTablet(boolean isTablet) {
        this.isTablet = isTablet;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = isTablet ? width * 3 / 4 : width;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
