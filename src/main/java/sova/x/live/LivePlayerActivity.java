/*
 * Full-screen host for live video. It builds a VideoOwner from saved state or the intent, then
 * wires a LiveSwipeView, its LiveSwipePresenter and a LiveController. Lifecycle calls are
 * forwarded to the view, and the root frame is padded to make room for the keyboard. Back press,
 * navigation back, close requests and swipe dismiss all end in finishWithAnimation. That method
 * guards itself with a flag, fades the screen out over 400 ms, then releases the player parts and
 * finishes.
 */
package sova.x.live;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.vk.navigation.ActivityResultListener;
import com.vk.navigation.ScreenRegistry;

import java.util.ArrayList;
import java.util.List;

import sova.x.Density;
import sova.x.NetworkStateReceiver;
import sova.x.R;
import sova.x.VKActivity;
import sova.api.VideoFile;
import sova.x.api.models.VideoOwner;
import sova.live.views.liveswipe.LiveSwipePresenter;
import sova.live.views.liveswipe.LiveSwipeView;
import sova.x.ui.layout.AbstractSwipeLayout;
import sova.x.ui.layout.SwipeLayout;

public class LivePlayerActivity extends VKActivity implements ScreenRegistry, NavigationCallback, AbstractSwipeLayout.SwipeNavigationCallback {

    /**
     * Identifies the video being shown; its file and ids are written to saved state.
     */
    private VideoOwner owner;
    /**
     * Set only from the intent and not saved, so it is null after a restore.
     */
    private String referrer;
    private LiveSwipeView liveSwipeView;
    private LiveSwipePresenter presenter;
    /**
     * Makes finishWithAnimation run only once, even if several close paths fire.
     */
    private boolean finishing;
    /**
     * Created on the first add.
     */
    private List<ActivityResultListener> screenListeners;
    private LiveController playerPresenterHelper;
    @NonNull
    private ViewTreeObserver.OnGlobalLayoutListener windowLayoutListener;
    private AbstractSwipeLayout swipeLayout;
    private FrameLayout rootFrame;
    /**
     * Set in onStop, so onStart resumes the view only when the activity returns after its first
     * stop.
     */
    private boolean resumedOnce;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extract params
        int fileIndex = -1;
        VideoFile file;
        int ownerId;
        int videoId;
        boolean play;
        if (savedInstanceState != null && savedInstanceState.containsKey("file") && savedInstanceState.containsKey("ownerId") && savedInstanceState.containsKey("videoId")) {
            file = savedInstanceState.getParcelable("file");
            ownerId = savedInstanceState.getInt("ownerId");
            videoId = savedInstanceState.getInt("videoId");
            play = false;
        } else {
            file = getIntent().getParcelableExtra("file");
            ownerId = getIntent().getIntExtra("ownerId", 0);
            videoId = getIntent().getIntExtra("videoId", 0);
            fileIndex = getIntent().getIntExtra("file_index", -1);
            play = getIntent().getBooleanExtra("autoplay", false);
            referrer = getIntent().getStringExtra("referrer");
        }

        // Take ids from the file parcel
        if (file != null && videoId == 0 && ownerId == 0) {
            videoId = file.videoId;
            ownerId = file.ownerId;
        }
        // A file with an empty url is dropped, and its extra is removed from the intent. The ids
        // were copied first, so the owner is still identified.
        if (file != null && TextUtils.isEmpty(file.url)) {
            getIntent().removeExtra("file");
            file = null;
        }

        windowLayoutListener = WindowLayoutListeners.create(this, getWindow());
        owner = new VideoOwner(file, ownerId, videoId, fileIndex);

        // The swipe layout reports navigation events back to this activity.
        swipeLayout = (AbstractSwipeLayout) View.inflate(this, R.layout.live_activity, null);
        swipeLayout.setTouchSlop(0);
        swipeLayout.setDragStartTouchSlop(Density.dp(22.0F));
        swipeLayout.setMinVelocity(100000.0F);
        swipeLayout.setNavigationCallback(this);
        setContentView(swipeLayout);

        // The decor root is used for keep-screen-on and for keyboard padding.
        rootFrame = (FrameLayout) getWindow().getDecorView().getRootView();
        liveSwipeView = (LiveSwipeView) rootFrame.findViewById(R.id.drag_view);
        liveSwipeView.setWindow(getWindow());

        playerPresenterHelper = new LiveController(this, liveSwipeView, false, true);
        // With autoplay, the presenter gets the owner's key. Otherwise it gets null.
        presenter = new LiveSwipePresenter(liveSwipeView, play ? owner.key : null);
        presenter.setPlayerHost(this);
        presenter.setStreamKey(referrer);
        presenter.setLiveOverlay(playerPresenterHelper);
        liveSwipeView.setPresenter(presenter);
        presenter.setCurrentOwner(owner);
        // The preview is set only when a usable file is present.
        if (file != null) {
            liveSwipeView.setPreview(file.getPreviewUrl(), file.width, file.height);
        }
        // Binds the pager only after the presenter, overlay and owner are all set.
        presenter.bindPager();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        liveSwipeView.dispatchConfigurationChanged(newConfig);
        LiveSwipeView.updateSystemUi(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keeps the screen on only while the activity is resumed; onPause turns it off.
        rootFrame.setKeepScreenOn(true);
        LiveSwipeView.updateSystemUi(this);
        ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
        vto.addOnGlobalLayoutListener(windowLayoutListener);
        // The keyboard padding listener is added only on Lollipop and later, matching its removal
        // in onPause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            vto.addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        rootFrame.setKeepScreenOn(false);
        ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
        vto.removeOnGlobalLayoutListener(windowLayoutListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            vto.removeOnGlobalLayoutListener(globalLayoutListener);
        }
        // Disables the transition animation for this pause.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (resumedOnce && NetworkStateReceiver.isConnected()) {
            liveSwipeView.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        liveSwipeView.pause();
        resumedOnce = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        playerPresenterHelper.release();
        liveSwipeView.release();
        liveSwipeView.clearAnimation();
    }

    @Override
    public final void addActivityResultListener(ActivityResultListener listener) {
        if (screenListeners == null) {
            screenListeners = new ArrayList<>();
        }
        screenListeners.add(listener);
    }

    @Override
    public final void removeActivityResultListener(ActivityResultListener listener) {
        if (screenListeners != null) {
            screenListeners.remove(listener);
        }
    }

    @Override
    public void onBackPressed() {
        // The view gets first chance to consume back. Only if it declines does the screen close
        // with the animation.
        if (!liveSwipeView.handleBackPressed()) {
            liveSwipeView.prepareClose();
            finishWithAnimation();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key opens the menu for the current owner and is consumed.
            liveSwipeView.showMenu(owner.key);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent for later reads. onCreate does not run again, so the new extras are
        // not applied here.
        setIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The file may be null when it had no url. Referrer, file index and autoplay are not
        // saved.
        outState.putParcelable("file", owner.video);
        outState.putInt("ownerId", owner.ownerId);
        outState.putInt("videoId", owner.videoId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        liveSwipeView.onActivityResult(requestCode, resultCode, data);
        if (screenListeners != null) {
            // Iterates over a copy, so listeners may remove themselves while results are
            // dispatched.
            for (ActivityResultListener listener : new ArrayList<>(screenListeners)) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public final void onNavigationBack() {
        finishWithAnimation();
    }

    @Override
    public final boolean isSwipeDisabled() {
        return false;
    }

    @Override
    public final boolean isContentScrolled() {
        return liveSwipeView.isContentScrolled();
    }

    @Override
    public final boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public final void onCloseRequested() {
        finishWithAnimation();
    }

    @Override
    public final void onSwipeStart() {
        liveSwipeView.onSwipeStart();
    }

    @Override
    public final void onSwipeCancel() {
        liveSwipeView.onSwipeCancel();
    }

    @Override
    public final void setVolume(float volume) {
        if(playerPresenterHelper != null) {
            playerPresenterHelper.setVolume(volume);
        }
    }

    @Override
    public final float getVolume() {
        // Reports full volume, 1.0, when there is no controller.
        return playerPresenterHelper != null ? playerPresenterHelper.getVolume() : 1.0f;
    }

    @Override
    public final void onSwipeDismiss() {
        finishWithAnimation();
    }

    /**
     * One-shot: later calls return at once. Without a view it finishes directly.
     */
    private void finishWithAnimation() {
        if (finishing) {
            return;
        }

        finishing = true;

        if (liveSwipeView == null) {
            finish();
            return;
        }

        liveSwipeView.clearAnimation();
        liveSwipeView.onSwipeStart();

        final AnimatorSet set = new AnimatorSet();
        // Fades the view's alpha, the layout's volume and its background alpha to 0 together.
        set.playTogether(
                ObjectAnimator.ofFloat(liveSwipeView, AbstractSwipeLayout.ALPHA, liveSwipeView.getAlpha(), 0f),
                ObjectAnimator.ofFloat(swipeLayout, SwipeLayout.VOLUME, swipeLayout.getVolume(), 0f),
                ObjectAnimator.ofInt(swipeLayout, SwipeLayout.BACKGROUND_ALPHA, swipeLayout.getBackgroundAlpha(), 0)
        );
        // Release and finish happen whether the animation ends or is cancelled.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                playerPresenterHelper.release();
                liveSwipeView.release();
                liveSwipeView.clearAnimation();
                finish();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                playerPresenterHelper.release();
                liveSwipeView.release();
                liveSwipeView.clearAnimation();
                finish();
            }
        });
        set.setDuration(400);
        set.start();
    }

    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // In multi-window mode on N and later, the padding is left as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
                return;
            }

            Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int screenHeight = getWindow().getDecorView().getContext().getResources().getDisplayMetrics().heightPixels;
            // Space hidden at the bottom is the screen height minus the visible bottom, clamped at
            // 0. For example, a screen 1920 high with a visible bottom of 1200 gives 720.
            int keyboardHeight = screenHeight - r.bottom;
            keyboardHeight = Math.max(keyboardHeight, 0);

            // API 21-22: pad from the top instead of the bottom
            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)) {
                if (rootFrame.getPaddingTop() != keyboardHeight) {
                    rootFrame.setPadding(0, keyboardHeight, 0, 0);
                }
            } else {
                if (rootFrame.getPaddingBottom() != keyboardHeight) {
                    rootFrame.setPadding(0, 0, 0, keyboardHeight);
                }
            }
        }
    };
}
