/*
 * Pager adapter that builds one LiveView, with its own LivePresenter, for each owner in the list
 * it shares with the swipe presenter, wiring each presenter to the data source, controller, router
 * and lifecycle handler from callbacks. callbacks, host and the setters must be filled before the
 * pager asks for pages. Created views stay in a set until destroyItem removes them, so the bulk
 * methods reach only pages still alive. getItemPosition matches pages by owner id so pages follow
 * list changes.
 */
package sova.live.views.liveswipe;

import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sova.x.api.models.VideoOwner;
import sova.x.live.views.live.LivePresenter;
import sova.x.live.views.live.LiveView;
import sova.x.live.views.recommended.PresenterHost;

public final class VideoPagerAdapter extends PagerAdapter {

    /**
     * setOwners keeps the caller's list object itself, so edits made by the presenter show up here
     * once it notifies.
     */
    private List<VideoOwner> owners = new ArrayList<>();
    private String referrer;
    /**
     * Set after the first page at position 0 is built, so only that one instance becomes
     * fullscreen, gets the referrer and is resumed at once.
     */
    private boolean firstPageShown = false;

    LiveSwipeContract.SwipePresenter callbacks;

    private Set<LiveView> liveViews = new HashSet<>();

    LiveSwipeContract.SwipeView host;
    private LiveSwipeFilter activePageProvider;
    private String selectedOwnerId;
    private PresenterHost recommendedListener;

    public VideoPagerAdapter() {

    }

    public void setReferrer(final String referrer) {
        this.referrer = referrer;
    }

    public List<VideoOwner> getOwners() {
        return owners;
    }

    public void setOwners(final List<VideoOwner> owners) {
        this.owners = owners;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final VideoOwner owner = owners.get(position);
        final LiveView liveView = new LiveView(container.getContext());
        liveView.setTag(owner.id);

        liveView.setActivePageProvider(activePageProvider);

        final LivePresenter presenter = new LivePresenter(liveView);
        presenter.setDataSource(callbacks.getLiveItem());
        presenter.setPageView(callbacks.getLiveController());
        presenter.setEventListener(callbacks.getLiveRouter());
        presenter.setLifecycleHandler(callbacks.getLifecycleHandler());
        presenter.setRecommendedPresenter(recommendedListener);

        // The id is cleared on its first match, so auto-start happens once even if the page is
        // created again.
        if (selectedOwnerId != null && selectedOwnerId.equals(owner.id)) {
            presenter.setAutoStart(true);
            selectedOwnerId = null;
        }

        liveView.setPresenter(presenter);

        liveView.setWindow(host.getHostWindow());
        liveView.setInnerCover(host.getInnerCover());
        liveView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        liveView.getPresenter().setVideoOwner(owner);
        if (position == 0 && !firstPageShown) {
            liveView.hideBackImage(false);
            liveView.getPresenter().setReferrer(referrer);
            liveView.getPresenter().setFullscreen(true);
            liveView.getPresenter().load();
            liveView.getPresenter().onResume();
            firstPageShown = true;
        } else {
            // Every other page loads in non-fullscreen mode and is not resumed here.
            liveView.getPresenter().setFullscreen(false);
            liveView.getPresenter().load();
        }
        container.addView(liveView);
        liveViews.add(liveView);
        return liveView;
    }

    @Override
    public int getItemPosition(Object object) {
        int position = 0;

        // Example: with owners [b, c, d], a view showing c returns 1, and a view showing a returns
        // POSITION_NONE, so the pager destroys it.
        final LiveView liveView = (LiveView) object;
        for (final VideoOwner owner : owners) {
            if (owner.id.equals(liveView.getPresenter().getVideoOwner().id)) {
                return position;
            }
            position++;
        }

        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return owners.size();
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        final LiveView liveView = (LiveView) object;
        liveView.release();
        liveViews.remove(liveView);
        container.removeView((View) object);
    }

    /**
     * Pauses and resets the back image of each tracked view except current.
     */
    public void pauseOtherViews(final LiveView current) {
        for (final LiveView liveView : liveViews) {
            if (current != liveView) {
                liveView.pause();
                liveView.resetBackImage();
            }
        }
    }

    public Set<LiveView> getLiveViews() {
        return liveViews;
    }

    /**
     * Calls release on each tracked view; the set itself is not cleared.
     */
    public void pauseAll() {
        for (final LiveView liveView : liveViews) {
            liveView.release();
        }
    }

    /**
     * Calls pause on each tracked view.
     */
    public void resumeAll() {
        for (final LiveView liveView : liveViews) {
            liveView.pause();
        }
    }

    /**
     * Calls resume on each tracked view.
     */
    public void releaseAll() {
        for (final LiveView liveView : liveViews) {
            liveView.resume();
        }
    }

    public void setActivePageProvider(final LiveSwipeFilter activePageProvider) {
        this.activePageProvider = activePageProvider;
    }

    public void setSelectedOwnerId(final String selectedOwnerId) {
        this.selectedOwnerId = selectedOwnerId;
    }

    public void setRecommendedListener(final PresenterHost recommendedListener) {
        this.recommendedListener = recommendedListener;
    }
}
