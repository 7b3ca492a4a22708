/*
 * Robolectric test that builds a PageIndicator from an attribute set and places it in a frame
 * layout with wrap-content size. It lays the parent out at 480x100, sets three pages, lays it out
 * again and compares the indicator's width with the bar drawable's intrinsic width.
 */
package sova.ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.R;

/** A bar indicator told its page count after it was laid out takes the width of all its bars at the next layout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageIndicatorTest {

    @Test
    public void barsCountedAfterLayoutGetTheirWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Using the same drawable for the selected and unselected states gives every bar the same
        // intrinsic width, whichever page is selected.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.piType, "1")
                .addAttribute(R.attr.piSelectedDrawable, "@drawable/bg_doc_label")
                .addAttribute(R.attr.piUnselectedDrawable, "@drawable/bg_doc_label")
                .build();
        FrameLayout parent = new FrameLayout(activity);
        PageIndicator indicator = new PageIndicator(activity, attrs);
        parent.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A first layout with no pages, so that the page count below arrives after the view has
        // already been laid out.
        layout(parent);

        indicator.setCountOfPages(3);
        // The second pass measures the indicator again; with wrap content it must take the width
        // its three bars need.
        layout(parent);
        // The expected width is three bars of the drawable's intrinsic width; a 20 px bar, for
        // example, gives 60.
        int bar = activity.getResources().getDrawable(R.drawable.bg_doc_label).getIntrinsicWidth();
        assertEquals(3 * bar, indicator.getWidth());
    }

    /**
     * Measures the view at exactly 480 by 100 and lays it out at the origin; a wrap-content child
     * is then sized by its own measurement within that space.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 100);
    }
}
