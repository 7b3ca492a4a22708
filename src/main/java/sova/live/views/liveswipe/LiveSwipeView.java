package sova.live.views.liveswipe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.vk.core.widget.LifecycleHandler;
import com.vk.imageloader.view.VKImageView;
import com.vk.media.player.video.VideoTextureView;

import java.util.List;

import sova.api.VideoFile;
import sova.x.Density;
import sova.x.R;
import sova.x.api.models.VideoOwner;
import sova.x.live.LiveController;
import sova.x.live.PlayerControls;
import sova.x.live.views.live.LiveView;
import sova.x.live.views.recommended.RecommendedContract;
import sova.x.live.views.recommended.RecommendedListView;
import sova.x.ui.layout.AbstractSwipeLayout;

/**
 * The live player's content: the video texture at the bottom, the broadcast's cover above it, a
 * pager with one LiveView per broadcast, and the carousel of recommended broadcasts along the
 * bottom edge (hidden until asked for).
 */
public final class LiveSwipeView extends FrameLayout implements LiveSwipeContract.SwipeView, LiveController.ControlsListener, LiveSwipeFilter {

    private final FrameLayout textureHolder;
    private final VKImageView innerCover;
    private final ViewPager pager;
    private final RecommendedListView recommendedView;
    private VideoTextureView textureView;
    private VideoPagerAdapter pagerAdapter;
    private LiveSwipeContract.SwipePresenter presenter;
    private Window window;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private boolean swipingOut;
    private PlayerControls playerControls;

    public LiveSwipeView(Context context) {
        this(context, null);
    }

    public LiveSwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureHolder = new FrameLayout(context);
        addView(textureHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        innerCover = new VKImageView(context);
        addView(innerCover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager = new ViewPager(context);
        pager.setId(R.id.live_swipe_pager);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        recommendedView = new RecommendedListView(context);
        addView(recommendedView, new LayoutParams(LayoutParams.MATCH_PARENT, Density.dp(140), Gravity.BOTTOM));
        recommendedView.setVisibility(GONE);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                LiveView page = getCurrentPage();
                if (pagerAdapter != null && page != null) {
                    pagerAdapter.pauseOtherViews(page);
                    page.resume();
                }
                if (presenter != null) {
                    presenter.selectPage(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        });
    }

    /** Lays the window out behind the status and navigation bars (the player is full screen). */
    public static void updateSystemUi(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The swipe-to-close layout moves this view with the finger.
        ViewParent parent = getParent();
        if (parent instanceof AbstractSwipeLayout) {
            ((AbstractSwipeLayout) parent).setSwipedViewForColumn(this, AbstractSwipeLayout.Inset.NONE);
        }
    }

    @Override
    public void setPresenter(LiveSwipeContract.SwipePresenter presenter) {
        this.presenter = presenter;
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    /** The dialog that shows this view (minimize, close); the activity sets none. */
    public void setLiveAnimationController(PlayerControls playerControls) {
        this.playerControls = playerControls;
    }

    @Override
    public Window getHostWindow() {
        return window;
    }

    /** The still picture shown until the stream plays (width and height: the video's). */
    public void setPreview(String url, int width, int height) {
        innerCover.load(url);
        innerCover.setAlpha(1.0f);
    }

    @Override
    public void setPagerAdapter(VideoPagerAdapter adapter) {
        pagerAdapter = adapter;
        adapter.setActivePageProvider(this);
        pager.setAdapter(adapter);
    }

    @Override
    public boolean isSwiping() {
        return scrollState != ViewPager.SCROLL_STATE_IDLE;
    }

    @Override
    public boolean canUpdate() {
        return !isSwiping() && !swipingOut;
    }

    @Override
    public void setSelectedPosition(int position) {
        if (pager.getCurrentItem() != position) {
            pager.setCurrentItem(position, true);
        }
        recommendedView.setSelectedPosition(position);
    }

    @Override
    public int getCurrentPosition() {
        return pager.getCurrentItem();
    }

    /** The page of the broadcast on screen. */
    public LiveView getCurrentPage() {
        if (pagerAdapter == null) {
            return null;
        }
        List<VideoOwner> owners = pagerAdapter.getOwners();
        int position = pager.getCurrentItem();
        if (position < 0 || position >= owners.size()) {
            return null;
        }
        String id = owners.get(position).id;
        for (LiveView page : pagerAdapter.getLiveViews()) {
            if (id.equals(page.getTag())) {
                return page;
            }
        }
        return null;
    }

    @Override
    public boolean accept(LiveView liveView) {
        return liveView == getCurrentPage();
    }

    /** The page on screen starts its broadcast unless it already plays (the list reloads every few seconds). */
    @Override
    public void startPlayback() {
        LiveView page = getCurrentPage();
        LiveController controller = presenter != null ? presenter.getLiveController() : null;
        if (page != null && (controller == null || !controller.isActive(page.getTag()))) {
            page.resume();
        }
    }

    /** Opens the carousel of other broadcasts. */
    @Override
    public void prepareContent() {
        recommendedView.setHidden(false);
    }

    @Override
    public RecommendedContract.RecommendedView getRecommendedView() {
        return recommendedView;
    }

    /** Holds the video texture: the part the dialog animates from and to the feed. */
    public FrameLayout getInnerTextureHolder() {
        return textureHolder;
    }

    @Override
    public VKImageView getInnerCover() {
        return innerCover;
    }

    /** A fresh texture for the next stream, sized for the video. */
    public VideoTextureView createTextureView(int videoWidth, int videoHeight) {
        textureHolder.removeAllViews();
        textureView = new VideoTextureView(getContext());
        textureView.setVideoSize(videoWidth, videoHeight);
        textureHolder.addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return textureView;
    }

    /** Fetches a neighbour's preview into the disk cache so that a swipe shows it at once. */
    public void prefetchPreview(VideoFile video) {
        if (video != null && !TextUtils.isEmpty(video.getPreviewUrl())) {
            Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(Uri.parse(video.getPreviewUrl())), null);
        }
    }

    /** The stream shows its first pictures: the covers give way to the video. */
    public void onPlaybackStarted() {
        innerCover.animate().alpha(0.0f).setDuration(200).start();
        LiveView page = getCurrentPage();
        if (page != null) {
            page.hideBackImage(true);
        }
    }

    public void onVideoSizeChanged(int width, int height) {
        if (textureView != null) {
            textureView.setVideoSize(width, height);
        }
    }

    /** The stream failed for good: the page shows the error with a retry. */
    public void showPlaybackError(VideoOwner owner, int what) {
        for (LiveView page : pagerAdapter.getLiveViews()) {
            if (owner.id.equals(page.getTag())) {
                page.getPresenter().showError(getContext().getString(R.string.network_error_description));
            }
        }
    }

    @Override
    public void onFadeProgress(float progress) {
        innerCover.setAlpha(progress);
    }

    public void resume() {
        if (presenter != null) {
            presenter.resume();
        }
    }

    public void pause() {
        if (presenter != null) {
            presenter.onStop();
            presenter.stop();
        }
    }

    public void release() {
        if (presenter != null) {
            presenter.destroy();
        }
    }

    /** Back closes what is open over the broadcast (popups, input, carousel) before the player. */
    public boolean handleBackPressed() {
        LiveView page = getCurrentPage();
        if (page != null && page.isChecked()) {
            return true;
        }
        if (recommendedView.getVisibility() == VISIBLE) {
            recommendedView.setHidden(true);
            return true;
        }
        return false;
    }

    /** The player is about to close: the page reports it. */
    public void prepareClose() {
        LiveView page = getCurrentPage();
        if (page != null) {
            page.getPresenter().trackNavigateBack();
        }
    }

    /** The broadcast's menu (menu key). */
    public void showMenu(String key) {
        LiveView page = getCurrentPage();
        if (page != null && TextUtils.equals(key, page.getPresenter().getVideoOwner().key)) {
            page.showMenu();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LifecycleHandler handler = presenter != null ? presenter.getLifecycleHandler() : null;
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** A horizontal swipe between broadcasts must not start the swipe-to-close. */
    public boolean isContentScrolled() {
        return isSwiping();
    }

    public void onSwipeStart() {
        swipingOut = true;
    }

    public void onSwipeCancel() {
        swipingOut = false;
    }
}
