package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sova.x.JobRun.await;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.signIn;
import static sova.x.JobRun.tap;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;

/** Photos from the start (Menu, Photos): a tap in the grid opens the photo viewer at that photo, the next one a swipe away. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class PhotosJobsTest {

    @Test
    public void aTapInTheGridOpensThePhotoViewer() throws Exception {
        MainActivity main = signIn();
        main.findViewById(R.id.tab_menu).performClick();
        idle(500);
        tap(await(main, "Photos", 3000));
        RecyclerView grid = null;
        for (int i = 0; i < 60 && (grid == null || grid.getChildCount() < 2); i++) {
            idle(50);
            grid = first(main.findViewById(R.id.fragment_wrapper), RecyclerView.class);
        }
        tap(grid.getChildAt(1));
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        ViewPager pager = first(viewer.getWindow().getDecorView(), ViewPager.class);
        assertEquals(grid.getAdapter().getItemCount(), pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V first(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return (V) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
