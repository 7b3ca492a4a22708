/*
 * Shows a live video stream full screen inside a swipe-to-close dialog. A LiveSwipeView and its
 * presenter handle the pages, and a LiveController handles the player. The constructor sets up
 * playback, the presenter, layout listeners, an activity lifecycle callback and the back and menu
 * keys. notifyHostClose undoes these steps in order. The lifecycle callback re-applies fullscreen
 * and keyboard insets on resume and removes them on pause, and pauses and resumes the stream when
 * the activity stops and starts. visibleCounted pairs each HeadsetManager increment with one
 * decrement.
 */
package sova.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vk.core.util.ContextUtils;
import com.vk.core.vc.KeyboardController;
import com.vk.core.widget.LifecycleHandler;
import com.vk.core.widget.ConfigurationHandler;
import com.vk.media.player.PlayerBase;
import com.vk.media.player.video.VideoTextureView;
import com.vk.music.headset.HeadsetManager;

import java.util.Collections;
import java.util.Set;

import sova.x.Density;
import sova.x.NetworkStateReceiver;
import sova.x.R;
import sova.api.VideoFile;
import sova.x.api.models.VideoOwner;
import sova.x.attachments.VideoAttachment;
import sova.x.live.LiveController;
import sova.x.live.NavigationCallback;
import sova.x.live.PlayerControls;
import sova.x.live.WindowLayoutListeners;
import sova.live.views.liveswipe.LiveSwipePresenter;
import sova.live.views.liveswipe.LiveSwipeView;
import sova.media.MediaFocusManager;
import sova.media.VideoPlaybackFactory;
import sova.media.VideoPlaybackController;
import sova.media.VideoPlayer2;
import sova.app.utils.L;
import sova.app.utils.ScreenOrientationController;

public final class LiveVideoDialog
        extends AnimatedSwipeDialog
        implements PlayerControls, NavigationCallback
{
    private VideoPlayer2 playbackCallback;
    private FrameLayout rootView;
    private VideoPlaybackController mediaController;
    private Activity activity;

    private ViewTreeObserver.OnGlobalLayoutListener screenLayoutListener;
    private final ScreenOrientationController orientationListener;
    private LifecycleHandler lifecycleHandler;
    private LiveController liveAnimator;
    private LiveSwipeView liveSwipeView;
    private LiveSwipePresenter swipePresenter;
    private VideoOwner videoOwner;
    private io.reactivex.disposables.Disposable disposable;

    /**
     * Set when the activity stops, so onActivityStarted resumes the stream only after a real stop
     * and not on the first start.
     */
    private boolean wasStopped;
    /**
     * True while this dialog holds a HeadsetManager visible count. Decrements happen only when it
     * is set, so a count is never taken away twice.
     */
    private boolean visibleCounted;
    /**
     * Pads the root view by the part of the screen hidden at the bottom, such as by the keyboard,
     * and reports the same amount to KeyboardController. It does nothing in multi-window mode.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener bottomInsetListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            boolean info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? !activity.isInMultiWindowMode() : true;
            if (!info) {
                return;
            }

            final Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            final DisplayMetrics metrics = getWindow().getDecorView().getContext().getResources().getDisplayMetrics();
            // Clamped at 0. For example, heightPixels 1920 with a visible frame ending at 1100
            // gives 820 px of padding.
            final int heightDifference = Math.max(metrics.heightPixels - r.bottom, 0);

            // API 21 and 22 take the inset as top padding
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                final int paddingTop = rootView.getPaddingTop();
                // Comparing first means setPadding, which starts another layout pass and so this
                // listener again, runs only when the inset changes.
                if (paddingTop != heightDifference)
                    rootView.setPadding(0, heightDifference, 0, 0);
            }
            else
            {
                final int paddingBottom = rootView.getPaddingBottom();
                if (paddingBottom != heightDifference)
                    rootView.setPadding(0, 0, 0, heightDifference);
            }
            final Rect offset = new Rect();
            offset.bottom = heightDifference;
            KeyboardController.INSTANCE.onInsetsChanged(offset);
        }
    };
    private final ConfigurationHandler lifecycleCallback = new ConfigurationHandler() {
        @Override
        public final void onActivityResumed(@NonNull Activity activity) {
            if (liveAnimator != null) {
                LiveController controller = liveAnimator;
            }
            // Runs only while showing, so a dialog that is already closed does not add listeners
            // back or take a headset count.
            if (isShowing()) {
                applyFullscreen(activity);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(bottomInsetListener);
                }
                if (rootView != null) {
                    rootView.setKeepScreenOn(true);
                }
                HeadsetManager.incrementVisible();
                visibleCounted = true;
            }
        }

        @Override
        public final void onActivityPaused(@NonNull Activity activity) {
            if (liveAnimator != null) {
                LiveController controller = liveAnimator;
            }
            // Removed on pause and added again on resume, so insets are not tracked while the
            // activity is in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(bottomInsetListener);
            }
            if (rootView != null) {
                rootView.setKeepScreenOn(false);
            }
            if (visibleCounted) {
                HeadsetManager.decrementVisible();
                visibleCounted = false;
            }
        }

        @Override
        public final void onConfigurationChanged(@NonNull Configuration configuration) {
        }

        @Override
        public final void onActivityResult(@NonNull String key, int requestCode, int resultCode, @Nullable Intent data) {
            liveSwipeView.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public final void onActivityStarted(@NonNull Activity activity) {
            if (wasStopped && NetworkStateReceiver.isConnected()) {
                liveSwipeView.resume();
            }
        }

        @Override
        public final void onActivityStopped(@NonNull Activity activity) {
            liveSwipeView.pause();
            wasStopped = true;
        }
    };

    public LiveVideoDialog(
            @NonNull final Activity activity,
            @Nullable final String streamKey,
            @Nullable final PlayerBase playerBase,
            @NonNull final VideoAttachment videoAttachment,
            @NonNull final DialogHost dialogHost, VideoPlayer2 playbackCallback, boolean isEmbeddedVideo) {

        super(activity, dialogHost, isEmbeddedVideo, R.style.LiveVideoFullScreenDialog);

        L.debug("tttoyoy onCreate");
        this.playbackCallback = playbackCallback;

        final Window window = getWindow();
        if (window != null) {
            // Set before content is laid out so the decor view starts with these system UI flags.
            window.getDecorView().setSystemUiVisibility(1280);
        }

        MediaFocusManager.updateFocus(true, false);

        this.activity = activity;
        rootView = (FrameLayout) getWindow().getDecorView().getRootView();
        rootView.setKeepScreenOn(true);
        mediaController = VideoPlaybackFactory.create(videoAttachment.getVideoFile());
        screenLayoutListener = WindowLayoutListeners.create(activity, getWindow());
        @Nullable VideoFile videoFile = mediaController.getVideo();
        orientationListener = new ScreenOrientationController(activity);
        orientationListener.enable();
        lifecycleHandler = LifecycleHandler.install(activity);
        lifecycleHandler.addListener(lifecycleCallback);
        int ownerId = 0;
        int videoId = 0;
        if (videoFile != null) {
            ownerId = videoFile.ownerId;
            videoId = videoFile.id;
        }

        // The owner and video ids are read before a file without a URL is dropped, so VideoOwner
        // keeps the ids even when it has no file.
        if (videoFile != null && TextUtils.isEmpty(videoFile.url)) {
            videoFile = null;
        }
        videoOwner = new VideoOwner(videoFile, ownerId, videoId, -1);

        liveSwipeView = (LiveSwipeView) swipeLayout.findViewById(R.id.drag_view);
        liveSwipeView.setWindow(getWindow());
        liveSwipeView.setLiveAnimationController(this);
        liveAnimator = new LiveController(activity, liveSwipeView, false, true);
        swipeLayout.setTouchSlop(0);
        swipeLayout.setDragStartTouchSlop(Density.dp(22.0F));
        swipeLayout.setMinVelocity(100000.0F);


        int videoWidth = 0, videoHeight = 0;
        // The live player's size is preferred. When there is no player or its size is empty, the
        // file's size is used, and with neither the size is 0x0.
        if (playerBase == null || playerBase.getVideoSize().isEmpty()) {
            if (videoFile != null) {
                videoWidth = videoFile.width;
                videoHeight = videoFile.height;
            }
        } else {
            final PlayerBase.VideoSize videoSize = playerBase.getVideoSize();
            videoWidth = videoSize.width;
            videoHeight = videoSize.height;
        }

        final VideoTextureView textureView = liveSwipeView.createTextureView(videoWidth, videoHeight);
        // Without a ready player, the playback controller is released and only a preview image is
        // shown. Otherwise the existing player is attached to the new texture view.
        if (playerBase == null) {
            if (videoAttachment != null && mediaController != null)
            {
                mediaController.releaseInternal();
            }
            if (videoFile != null) {
                liveSwipeView.setPreview(videoFile.getPreviewUrl(), videoFile.width, videoFile.height);
            }
        } else {
            liveAnimator.attachPlayer(videoOwner.id, playerBase, textureView);
        }

        // The presenter gets all its collaborators before bindPager, which runs last and uses
        // them.
        swipePresenter = new LiveSwipePresenter(liveSwipeView, null);
        swipePresenter.setPlayerHost(this);
        swipePresenter.setStreamKey(streamKey);
        swipePresenter.setLiveOverlay(liveAnimator);
        swipePresenter.setLifecycleHandler(lifecycleHandler);
        liveSwipeView.setPresenter(swipePresenter);
        swipePresenter.setCurrentOwner(videoOwner);
        swipePresenter.bindPager();
        applyFullscreen(activity);
        final ViewTreeObserver viewTreeObserver = getWindow().getDecorView().getViewTreeObserver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewTreeObserver.addOnGlobalLayoutListener(bottomInsetListener);
        }
        viewTreeObserver.addOnGlobalLayoutListener(screenLayoutListener);
        // The dialog's own cancel is turned off. The key listener below handles back so the swipe
        // view can consume it first.
        setCancelable(false);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // back key
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back first goes to the swipe view. Only when it does not consume the
                        // press is the stream paused and the dialog dismissed, and the event
                        // counts as handled in both cases.
                        if (!liveSwipeView.handleBackPressed()) {
                            liveSwipeView.pause();
                            LiveVideoDialog.this.dismiss();
                        }
                        return true;
                    // menu key
                    } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                        liveSwipeView.showMenu(videoOwner.key);
                        return true;
                    }
                }
                return false;
            }
        });
        // Pairs with the decrement in notifyHostClose or onActivityPaused.
        HeadsetManager.incrementVisible();
        visibleCounted = true;
    }


    public final void applyFullscreen(Activity activity) {
        // Does nothing for a missing, finishing or destroyed activity, or below API 21.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || Build
                .VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // In multi-window mode the fullscreen flag is cleared; otherwise it is set.
            if (activity.isInMultiWindowMode()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                return;
            }
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected final void notifyHostClose() {
        // Teardown runs in reverse of setup: the headset count, subscription, media focus,
        // lifecycle listener, layout listeners, orientation and then the player and views.
        if (visibleCounted) {
            HeadsetManager.decrementVisible();
            visibleCounted = false;
        }

        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        MediaFocusManager.updateFocus(false, false);
        // A failure while removing the lifecycle handler is only logged, so the rest of the
        // teardown still runs.
        try {
            lifecycleHandler.removeListener(lifecycleCallback);
            final Activity activity = ContextUtils.findActivityOrNull(getContext());
            if (activity != null)
                LifecycleHandler.uninstall(activity, lifecycleHandler);
        }
        catch (final Exception e)
        {
            L.error("LiveVideoDialog", e);
        }

        final ViewTreeObserver viewTreeObserver = getWindow().getDecorView().getViewTreeObserver();
        viewTreeObserver.removeOnGlobalLayoutListener(bottomInsetListener);

        viewTreeObserver.removeOnGlobalLayoutListener(screenLayoutListener);
        orientationListener.lockOrientation(-1);
        orientationListener.disable();
        liveSwipeView.pause();
        liveAnimator.release();
        liveSwipeView.release();
        // After release, the playback controller is bound to the VideoPlayer2 given at
        // construction, if both exist.
        if (playbackCallback != null && mediaController != null)
        {
            mediaController.bindView(playbackCallback);
        }
        super.notifyHostClose();
    }


    @Override
    protected final View getContentView() {
        return liveSwipeView.getInnerTextureHolder();
    }



    @Override
    protected final int getLayoutId() {
        return R.layout.live_activity;
    }

    @Override
    protected final View getAnimatedView() {
        // No animated view is supplied, and the texture holder is returned as both content view
        // and clip view.
        return null;
    }

    @Override
    protected final Set<View> getClipViews() {
        return Collections.singleton(liveSwipeView.getInnerTextureHolder());
    }

    @Override
    public final void onCloseRequested() {
        liveSwipeView.pause();
        dismiss();
    }

    public final void onHidden() {
        liveSwipeView.pause();
    }

    public final void onShown() {
        liveSwipeView.resume();
    }

    @Override
    public final void setVolume(float progress) {
        if (liveAnimator != null) {
            liveAnimator.setVolume(progress);
        }
    }

    @Override
    public final float getVolume() {
        return liveAnimator != null ? liveAnimator.getVolume() : 1.0f;
    }

    @Override
    public final void onNavigationBack() {
        dismiss();
        liveSwipeView.pause();
    }

    @Override
    public final boolean isContentScrolled() {
        return liveSwipeView.isContentScrolled();
    }

    @Override
    public final boolean isAlive() {
        return isShowing();
    }

    @Override
    public final void onPlayerClose() {
        // Closing the player skips the exit animation; minimizing keeps it.
        this.skipExitAnimation = true;
    }

    @Override
    public final void onPlayerMinimize() {
        this.skipExitAnimation = false;
    }


}
