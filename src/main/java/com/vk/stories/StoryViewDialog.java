package com.vk.stories;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.vk.core.widget.LifecycleHandler;
import com.vk.core.widget.LifecycleListener;
import com.vk.dto.stories.model.StoriesContainer;
import com.vk.stories.view.StoriesViewPager;
import com.vk.stories.view.StoryView;

import java.util.ArrayList;

/**
 * The full-screen story viewer: a StoriesViewPager with a page (StoryView) an owner, from the given
 * owner's on; the shown page plays, and after an owner's last story the next owner's page comes. It
 * closes after the last owner or on back. The callback names the view the viewer opens from and
 * follows which container is shown.
 */
public class StoryViewDialog extends Dialog {

    /** How the viewer comes in: from the tapped card's rect, or fading. */
    public enum InOutAnimation {
        RectToFullScreen,
        Fade
    }

    public interface DialogCallback {
        /** The view of the owner's stories the viewer grows from (null: none on screen). */
        View getStoryView(int ownerId);

        /** The viewer went on to the container at position: the list follows it. */
        void scrollTo(int position);
    }

    public InOutAnimation animation = InOutAnimation.Fade;
    private final StoriesViewPager pager;
    private final LifecycleHandler lifecycleHandler;
    /** The screen under the viewer stops the shown story while it is paused, and plays it on when it is back (from the viewers list, the camera). */
    private final LifecycleListener lifecycleListener = new LifecycleListener() {
        @Override
        public void onActivityResumed(Activity activity) {
            if (isShowing()) {
                playPage(pager.getCurrentItem());
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            playPage(-1);
        }
    };

    public StoryViewDialog(final Activity activity, final ArrayList<StoriesContainer> containers, int ownerId,
                           final DialogCallback callback, final StoriesController.SourceType sourceType) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final ArrayList<StoriesContainer> shown = new ArrayList<>();
        for (StoriesContainer c : containers) {
            if (c.hasStories()) {
                shown.add(c);
            }
        }
        pager = new StoriesViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return shown.size();
            }

            @Override
            public Object instantiateItem(ViewGroup group, final int position) {
                StoryView page = new StoryView(activity, sourceType);
                page.host = activity;
                page.setTag(position);
                page.setListener(new StoryView.Listener() {
                    @Override
                    public void onFinished() {
                        if (position + 1 < shown.size()) {
                            pager.setCurrentItem(position + 1);
                        } else {
                            dismiss();
                        }
                    }

                    @Override
                    public void onPrevious() {
                        if (position > 0) {
                            pager.setCurrentItem(position - 1);
                        }
                    }
                });
                page.setContainer(shown.get(position));
                group.addView(page);
                if (position == pager.getCurrentItem() && isShowing()) {
                    page.resume();
                }
                return page;
            }

            @Override
            public void destroyItem(ViewGroup group, int position, Object page) {
                ((StoryView) page).pause();
                group.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                playPage(position);
                if (callback != null) {
                    callback.scrollTo(containers.indexOf(shown.get(position)));
                }
            }
        });
        setContentView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lifecycleHandler = LifecycleHandler.install(activity);
        lifecycleHandler.register(lifecycleListener);
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getOwnerId() == ownerId) {
                pager.setCurrentItem(i, false);
                if (callback != null) {
                    callback.scrollTo(containers.indexOf(shown.get(i)));
                }
            }
        }
    }

    /** The page of the shown owner, or null. */
    public final StoryView getStoryView() {
        return (StoryView) pager.findViewWithTag(pager.getCurrentItem());
    }

    /** The page at position plays, the others wait. */
    private void playPage(int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            StoryView page = (StoryView) pager.getChildAt(i);
            if (page.getTag().equals(position)) {
                page.resume();
            } else {
                page.pause();
            }
        }
    }

    @Override
    public void show() {
        super.show();
        playPage(pager.getCurrentItem());
    }

    @Override
    public void dismiss() {
        lifecycleHandler.unregister(lifecycleListener);
        playPage(-1);
        super.dismiss();
    }
}
