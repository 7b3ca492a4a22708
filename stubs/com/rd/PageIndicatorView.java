// Stand-in for com.rd.PageIndicatorView (the page indicator library, whose com.rd.* packages the first commit's
// IndicatorController imports; pageindicatorview is not served on any registry here): a row of dots, one per page of the
// view it follows (one dot when that view is no ViewPager), the current page filled.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count = 1;
    private int selected;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(View pager) {
        if (pager instanceof ViewPager && ((ViewPager) pager).getAdapter() != null) {
            final ViewPager viewPager = (ViewPager) pager;
            count = viewPager.getAdapter().getCount();
            selected = viewPager.getCurrentItem();
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    selected = position;
                    invalidate();
                }
            });
        } else {
            count = 1;
            selected = 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getHeight() / 2f, 3 * getResources().getDisplayMetrics().density);
        float step = r * 4;
        float x = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selected ? 0xFFFFFFFF : 0x66FFFFFF);
            canvas.drawCircle(x + i * step, getHeight() / 2f, r, paint);
        }
    }
}
