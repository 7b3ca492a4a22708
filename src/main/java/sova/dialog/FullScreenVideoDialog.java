/*
 * Shows one video full screen inside a swipeable animated dialog and ties a playback controller, a
 * VideoView and a toolbar menu to the host activity's lifecycle. The constructor builds the
 * playback controller from the attachment's video, wires the view, panels, swipe regions, menu and
 * listeners, then takes media focus and registers receivers; notifyHostClose undoes these steps.
 * While open, activity pause and resume callbacks release and restore focus, receivers and the
 * action sheet. Menu clicks and action-sheet choices both arrive at onAction. Shared flags tie the
 * parts together: resumed gates delayed menu updates, wasPlaying carries playback state across a
 * pause, and playbackSpeedLabel feeds the options menu.
 */
package sova.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.vk.core.drawable.TintedDrawable;
import com.vk.core.util.ContextUtils;
import com.vk.core.widget.ConfigurationHandler;
import com.vk.core.widget.LifecycleHandler;
import com.vk.media.player.PlayerBase;
import com.vk.music.headset.HeadsetManager;
import com.vk.video.VideoFocusManager;
import com.vk.video.VideoMenuController;
import com.vk.video.VideoPostController;
import com.vk.video.menu.VideoActionSheet.ActionListener;
import com.vk.video.view.VideoBottomPanelView;
import com.vk.video.view.VideoView;

import java.util.HashSet;
import java.util.Set;

import sova.x.R;
import sova.x.ViewUtils;
import sova.api.VideoFile;
import com.vk.dto.newsfeed.entries.ShitAttachment;
import sova.x.attachments.VideoAttachment;
import sova.media.Media;
import sova.media.MediaFocusManager;
import sova.media.VideoPlaybackFactory;
import sova.media.VideoPlaybackController;
import sova.media.VideoPlayer2;
import sova.x.ui.layout.AbstractSwipeLayout;
import sova.ui.widget.VideoPlayerAdsPanel;
import sova.app.utils.L;
import sova.app.utils.ScreenOrientationController;

public final class FullScreenVideoDialog extends AnimatedSwipeDialog implements ActionListener, VideoPostController.VideoListener, VideoFocusManager.PlayerControls, VideoView.ViewCallback, Media.MediaItemListener {

    /**
     * Set by onFinished and read, then cleared, by the delayed runnable in onActivityResumed.
     */
    private boolean wasPlaying;

    /**
     * Registered with the activity's LifecycleHandler in the constructor and unregistered in
     * notifyHostClose, so these callbacks only fire while the dialog is open.
     */
    private final ConfigurationHandler lifecycleCallbacks = new ConfigurationHandler() {
        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // resumed is set back to true only inside this delayed runnable, so menu refreshes
            // scheduled before it runs may still see false and skip the update.
            ViewUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FullScreenVideoDialog.this.resumed = true;
                    MediaFocusManager.updateFocus(true, false);
                    FullScreenVideoDialog.this.screenHelper.registerReceivers();
                    // Replays the state taken by onFinished, for example before sharing. It
                    // is then cleared so a later resume does not restart playback on its own.
                    FullScreenVideoDialog.this.videoView.setPaused(FullScreenVideoDialog.this.wasPlaying);
                    FullScreenVideoDialog.this.wasPlaying = false;
                    (FullScreenVideoDialog.this.dialogController).show((AppCompatActivity) activity);
                }
            }, 100L);
            refreshMenu();
            // Balances the decrementVisible in onActivityPaused; the constructor made the first
            // increment.
            HeadsetManager.incrementVisible();
            MediaFocusManager.updateFocus(true, false);
            // Uses the same session id scheme as the constructor, the activity's hash code.
            FullScreenVideoDialog.this.videoView.setSessionId(activity.hashCode());
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            // Cleared first so that any delayed refreshMenu or onVideoChanged arriving while
            // paused leaves the toolbar menu alone.
            resumed = false;
            MediaFocusManager.updateFocus(false, false);
            videoView.pausePlayback();
            screenHelper.abandonFocus();
            screenHelper.unregisterReceivers();
            HeadsetManager.decrementVisible();
            (dialogController).dismiss();
        }

        @Override
        public void onConfigurationChanged(@NonNull Configuration configuration) {
            // The menu is refreshed as well because share and like visibility in updateMenu depend
            // on videoView.getLandscape().
            videoView.updateOrientation(configuration);
            refreshMenu();
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // A destroyed activity runs the same teardown as a normal close, which also
            // unregisters these callbacks.
            FullScreenVideoDialog.this.notifyHostClose();
        }
    };

    /**
     * Starts true because the constructor itself takes focus and registers receivers before any
     * lifecycle callback arrives.
     */
    private boolean resumed = true;
    /**
     * Null when the attachment has none; a non-null value switches the dialog to overlay mode,
     * where the view gets the ads panel, no toolbar menu is inflated and updateMenu does nothing.
     */
    private final ShitAttachment mShitAttachment;
    private final Toolbar toolbar;
    private final VideoView videoView;

    private final VideoFocusManager screenHelper;
    private final ScreenOrientationController orientationListener;
    /**
     * Created from the attachment's video in the constructor; holds the player, the attached view
     * and the listener that decides release on close.
     */
    private final VideoPlaybackController playerItem;
    private final VideoPostController videoFileController;
    private final VideoMenuController dialogController;
    private final LifecycleHandler lifecycleHandler;
    /**
     * String resource of the current speed, handed to showOptionsMenu; stays null until playback
     * is requested, auto-play starts or an external player is passed in.
     */
    private Integer playbackSpeedLabel;
    /**
     * True only when built through the three-argument constructor; it forces the player to be
     * released on close even when another listener is attached.
     */
    private boolean ownsPlayer;

    /**
     * Order matters here: playerItem must exist before screenHelper takes its controller, views
     * come from swipeLayout prepared by the superclass, and videoFileController must exist before
     * dialogController and before updateMenu, which reads the video from it.
     */
    private FullScreenVideoDialog(@NonNull Activity activity, @Nullable PlayerBase playerBase,
                                  @NonNull VideoAttachment videoAttachment, @NonNull DialogHost dialogHost,
                                  final boolean isLandscape, boolean showVideoCover) {
        super(activity, dialogHost, isLandscape, R.style.VideoFullScreenDialog);
        Window window = getWindow();
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(1792);
        }
        playerItem = VideoPlaybackFactory.create(videoAttachment.getVideoFile());
        this.mShitAttachment = videoAttachment.getShitAttachment();
        screenHelper = new VideoFocusManager(activity, this);
        screenHelper.setController(playerItem.getController());
        screenHelper.bindWindow(getWindow());
        // Focus claimed here is given up in notifyHostClose through updateFocus(false, false).
        MediaFocusManager.updateFocus(true, false);
        VideoFile video = playerItem.getVideo();
        VideoPlayerAdsPanel ads_panel = swipeLayout.findViewById(R.id.ads_panel);
        VideoBottomPanelView bottom_panel = swipeLayout.findViewById(R.id.bottom_panel);
        orientationListener = new ScreenOrientationController(activity);
        // Enabled for the dialog's whole life; notifyHostClose calls lockOrientation(-1) and then
        // disables it.
        orientationListener.enable();
        toolbar = swipeLayout.findViewById(R.id.toolbar);
        videoView = swipeLayout.findViewById(R.id.video_layout);
        // Paired with removeView in notifyHostClose, which runs whether or not the player is
        // released.
        playerItem.addView(videoView);
        videoView.setBottomPanel(bottom_panel);
        videoView.setOrientationListener(orientationListener);
        videoView.setToolBar(toolbar);
        videoView.setViewCallback(this);
        videoView.setSessionId(activity.hashCode());
        videoView.setUIVisibility(false);
        videoView.setUseVideoCover(showVideoCover);
        // In overlay mode the menu is never inflated, so every later menu lookup must stay behind
        // the same check.
        if (hasAttachmentOverlay()) {
            videoView.setShit(this.mShitAttachment);
            videoView.setBottomAds(ads_panel);
        } else {
            toolbar.inflateMenu(R.menu.video_player);
        }
        // Both flags false give a white icon at alpha 255.
        toolbar.setNavigationIcon(createMenuIcon(R.drawable.ic_cancel_24, false, false));
        toolbar.setTitleTextAppearance(activity, R.style.VideoDialogToolbarTitleBig);
        toolbar.setTitleMarginStart(0);
        toolbar.setTitleMarginEnd(0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FullScreenVideoDialog.this.dismiss();
            }
        });
        // Toolbar items and action-sheet choices share onAction, so one switch handles every menu
        // id; returning true marks every click as handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                FullScreenVideoDialog.this.onAction(menuItem.getItemId());
                return true;
            }
        });
        // The controller notifies both the view and this dialog, which reaches onVideoChanged and
        // onFinished here.
        this.videoFileController = new VideoPostController(activity, playerItem.getVideo(), playerItem.getSourceName());
        (this.videoFileController).addListener(this.videoView);
        (this.videoFileController).addListener(this);
        this.dialogController = new VideoMenuController(this.videoFileController, this, this.videoView);
        this.videoView.getSeekView().setDialogController(this.dialogController);
        this.videoView.setVideoFileController(this.videoFileController);
        this.lifecycleHandler = LifecycleHandler.get(activity);
        this.lifecycleHandler.register(this.lifecycleCallbacks);
        updateMenu(toolbar.getMenu());
        // Returning true consumes every touch on the drag view; only ACTION_UP is forwarded, as a
        // single tap on the video view.
        this.swipeLayout.findViewById(R.id.drag_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    FullScreenVideoDialog.this.videoView.onSingleTap();
                }
                return true;
            }
        });
        // Toolbar, ads and bottom panels are registered as non-swiped areas; the seek, end, error,
        // play, fast-seek and progress views below are registered as swiped views, each with its
        // own inset.
        this.swipeLayout.setNonSwipedAreaForColumn(this.toolbar, AbstractSwipeLayout.Inset.TOP);
        this.swipeLayout.setNonSwipedAreaForColumn(ads_panel, AbstractSwipeLayout.Inset.BOTTOM);
        this.swipeLayout.setNonSwipedAreaForColumn(bottom_panel, AbstractSwipeLayout.Inset.BOTTOM);
        this.swipeLayout.setNonSwipedAreaForColumn(this.videoView.getScrimView(), AbstractSwipeLayout.Inset.NONE);
        this.swipeLayout.setSwipedViewForColumn(this.videoView.getSeekView(), AbstractSwipeLayout.Inset.SIDE);
        this.swipeLayout.setSwipedViewForColumn(this.videoView.getEndView(), AbstractSwipeLayout.Inset.NONE);
        this.swipeLayout.setSwipedViewForColumn(this.videoView.getErrorView(), AbstractSwipeLayout.Inset.NONE);
        this.swipeLayout.setSwipedViewForColumn(this.videoView.getPlayButton(), AbstractSwipeLayout.Inset.NONE);
        this.swipeLayout.setSwipedViewForColumn(this.videoView.getFastSickView(), AbstractSwipeLayout.Inset.NONE);
        this.swipeLayout.setSwipedViewForColumn(this.videoView.getProgressView(), AbstractSwipeLayout.Inset.NONE);
        // Without an external player the dialog drives playerItem itself; it attaches as listener
        // only if no other listener exists, which later decides whether close releases the player.
        if (playerBase == null) {
            if (this.playerItem.getListener() == null) {
                this.playerItem.attachListener(this);
            }
            if (this.playerItem.isStarted()) {
                // Posted so onAutoPlayStarted runs after construction finishes; focus is then
                // cleared from playerItem.
                ViewUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        FullScreenVideoDialog.this.onAutoPlayStarted(FullScreenVideoDialog.this.playerItem);
                        FullScreenVideoDialog.this.playerItem.clearFocus();
                    }
                });
            } else {
                // A controller that has not started gets setPendingLoad(false), the same as
                // onAutoPlayReady does.
                this.playerItem.setPendingLoad(false);
            }
        } else {
            // An external player renders into this dialog's surface; no auto-play start callback
            // will set the speed label, so it is set to normal here.
            playerBase.attachView(this.videoView.getVideoView());
            this.playbackSpeedLabel = R.string.video_playback_speed_normal;
        }
        // These last steps are the ones notifyHostClose reverses: focus, receivers, playback
        // updates and the headset counter.
        this.videoView.onVideoChanged(video);
        this.screenHelper.requestFocus();
        this.screenHelper.registerReceivers();
        this.screenHelper.updatePlayback(true);
        HeadsetManager.incrementVisible();
    }

    /**
     * Uses landscape and the video cover; ownsPlayer is set after delegation, so it is still false
     * while the private constructor runs.
     */
    public FullScreenVideoDialog(@NonNull Activity activity, @NonNull VideoAttachment videoAttachment,
                                 @NonNull DialogHost dialogHost) {
        this(activity, null, videoAttachment, dialogHost, true, true);
        this.ownsPlayer = true;
    }

    /**
     * Shows no video cover and leaves ownsPlayer false, so close releases the player only if this
     * dialog is its listener.
     */
    public FullScreenVideoDialog(@NonNull Activity activity, @Nullable PlayerBase playerBase,
                                 @NonNull VideoAttachment videoAttachment, @NonNull DialogHost dialogHost, boolean isLandscape) {
        this(activity, playerBase, videoAttachment, dialogHost, isLandscape, false);
    }

    /**
     * Undoes the constructor's setup roughly in reverse; failures while unregistering lifecycle
     * callbacks are logged and the remaining teardown still runs.
     */
    @Override
    protected void notifyHostClose() {
        HeadsetManager.decrementVisible();
        MediaFocusManager.updateFocus(false, false);
        try {
            this.lifecycleHandler.unregister(this.lifecycleCallbacks);
            Activity activity = ContextUtils.findActivityOrNull(getContext());
            if (activity != null) {
                LifecycleHandler.install(activity);
            }
        } catch (Exception e) {
            L.e("VideoDialog", e);
        }
        this.videoView.cancelHideUi();
        this.screenHelper.abandonFocus();
        this.screenHelper.updatePlayback(false);
        this.screenHelper.unregisterReceivers();
        (this.videoFileController).unregisterReceivers(getContext());
        this.orientationListener.lockOrientation(-1);
        this.orientationListener.disable();
        // Speed is reset to 1.0 before any release, so a player that outlives the dialog does not
        // keep a speed chosen here.
        PlayerBase videoPlayer = this.playerItem.getPlayer();
        if (videoPlayer != null) {
            videoPlayer.setSpeed(1.0f);
        }
        // Release happens when this dialog is the listener or owns the player; otherwise only the
        // view is removed and the player is left to its listener.
        if (this.playerItem.getListener() == this || this.ownsPlayer) {
            this.playerItem.detachListener(this);
            this.playerItem.releaseInternal();
        }
        this.playerItem.removeView(this.videoView);
        // The superclass close runs last, after all listeners and receivers are gone.
        super.notifyHostClose();
    }

    @Override
    protected View getContentView() {
        return this.videoView;
    }

    @Override
    @Nullable
    protected View getAnimatedView() {
        // Returns null while the player is seeking; otherwise the cover view is returned for the
        // animation.
        return (this.playerItem.isSeeking() ? null : this.videoView.getVideoCover());
    }

    @Override
    protected Set<View> getClipViews() {
        // A new set is built on each call with the video surface, cover and overlay views.
        Set<View> set = new HashSet<>();
        set.add(this.videoView.getVideoView());
        set.add(this.videoView.getVideoCover());
        set.add(this.videoView.getOverlayView());
        return set;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.video_fullscreen;
    }

    @Override
    public boolean isAlive() {
        return true;
    }

    @Override
    public boolean isContentScrolled() {
        return false;
    }

    @Override
    public void onCloseRequested() {
        dismiss();
    }

    /**
     * Auto-hide of the controls is stopped for the length of the swipe; onSwipeCancel schedules it
     * again.
     */
    @Override
    public void onSwipeStart() {
        this.videoView.cancelHideUi();
        this.videoView.setSwipingNow(true);
    }

    @Override
    public void onSwipeCancel() {
        this.videoView.scheduleHideUi();
        this.videoView.setSwipingNow(false);
    }

    @Override
    public void setVolume(float f) {
        // Does nothing when no player exists yet.
        PlayerBase videoPlayer = this.playerItem.getPlayer();
        if (videoPlayer != null) {
            videoPlayer.setVolume(f);
        }
    }

    @Override
    public float getVolume() {
        PlayerBase videoPlayer = this.playerItem.getPlayer();
        if (videoPlayer != null) {
            return videoPlayer.getVolume();
        }
        // Reports 0 when there is no player.
        return 0.0f;
    }

    @Override
    public void onQualityChanged(int i) {
        this.playerItem.selectQuality(i);
    }

    /**
     * Records whether the player is playing right now; onAction calls this before sharing, and the
     * next resume replays the recorded state.
     */
    @Override
    public void onFinished() {
        PlayerBase videoPlayer = this.playerItem.getPlayer();
        this.wasPlaying = videoPlayer != null && videoPlayer.isPlaying();
    }

    @Override
    public void onUiVisibilityChanged(boolean isLandscape) {
        // The flag is forwarded unchanged as the fullscreen state.
        this.screenHelper.setFullscreen(isLandscape);
    }

    @Override
    public void onPlaybackRequested() {
        this.screenHelper.requestFocus();
        // Sets the normal label only on the first request, so a speed chosen later is kept.
        if (this.playbackSpeedLabel == null) {
            this.playbackSpeedLabel = R.string.video_playback_speed_normal;
        }
    }


    private boolean hasAttachmentOverlay() {
        return this.mShitAttachment != null;
    }

    /**
     * Does nothing in overlay mode, where the menu was never inflated. Example: canAdd true and
     * the video in the library hides add; canAdd true, not in the library but added true shows add
     * with the done icon drawn at alpha 173.
     */
    private void updateMenu(Menu menu) {
        if (!hasAttachmentOverlay()) {
            VideoFile Video = this.videoFileController.getVideo();
            boolean isAddedVideoFile = VideoAttachment.isInLibrary(Video);
            int likeIcIcon = Video.liked ? R.drawable.ic_like_24 : R.drawable.ic_like_outline_24;
            boolean isAddedVideo = Video.added || isAddedVideoFile;
            int subscribeIcon = Video.subscribed ? R.drawable.ic_user_added_24 : R.drawable.ic_user_add_24;
            int addIcon = isAddedVideo ? R.drawable.ic_done_24 : R.drawable.ic_add_outline_24;
            menu.findItem(R.id.add).setVisible(Video.canAdd && !isAddedVideoFile);
            menu.findItem(R.id.share).setVisible(this.videoView.getLandscape() && Video.canShare);
            menu.findItem(R.id.like).setVisible(this.videoView.getLandscape());
            menu.findItem(R.id.add).setIcon(createMenuIcon(addIcon, false, isAddedVideo));
            menu.findItem(R.id.like).setIcon(createMenuIcon(likeIcIcon, Video.liked, false));
            menu.findItem(R.id.share).setIcon(createMenuIcon(R.drawable.ic_share_outline_24, false, false));
            menu.findItem(R.id.subscribe).setIcon(createMenuIcon(subscribeIcon, false, false));
            // Subscribe is shown only when all hold: canSubscribe, not in the library, a
            // subscription snapshot that is non-null and true, a non-empty owner name, and a video
            // that is not the user's own.
            menu.findItem(R.id.subscribe).setVisible((!Video.canSubscribe || isAddedVideoFile || this.videoFileController.getSubscriptionSnapshot() == null || !this.videoFileController.getSubscriptionSnapshot().booleanValue() || TextUtils.isEmpty(Video.ownerName) || Video.isOwn()) ? false : true);
        }
    }

    public final void refreshMenu() {
        // Deferred by 100 and checked against resumed when it runs, so a pause in between skips
        // the update.
        ViewUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (FullScreenVideoDialog.this.resumed) {
                    FullScreenVideoDialog.this.updateMenu(FullScreenVideoDialog.this.toolbar.getMenu());
                }
            }
        }, 100);
    }

    /**
     * The second flag picks nice_red over video_white; the third gives alpha 173 instead of 255,
     * so those icons are drawn translucent.
     */
    private Drawable createMenuIcon(@DrawableRes int iconResource, boolean colorizeRed, boolean fullOpacity) {
        Context context = getContext();
        int colorResource = colorizeRed ? R.color.nice_red : R.color.video_white;
        Drawable drawable = new TintedDrawable(ContextCompat.getDrawable(context, iconResource), ContextCompat.getColor(context, colorResource));
        drawable.setAlpha(fullOpacity ? 173 : 255);
        return drawable;
    }


    @Override
    public void onVideoChanged(VideoFile videoFile) {
        // Updates from the post controller are ignored while paused; the next resume calls
        // refreshMenu.
        if (this.resumed) {
            updateMenu(this.toolbar.getMenu());
        }
    }

    @Override
    public void onAction(int menuId) {
        // With no activity found from the context the action is dropped; otherwise the controls'
        // auto-hide is rescheduled before the action runs.
        AppCompatActivity activity = (AppCompatActivity) ContextUtils.findActivityOrNull(getContext());
        if (activity != null) {
            this.videoView.scheduleHideUi();
            switch (menuId) {
                case R.id.add:
                    VideoFile video1 = this.videoFileController.getVideo();
                    // Only the added flag is checked here, so an added video opens a remove
                    // confirmation and any other video is added.
                    if (video1.added) {
                        this.dialogController.confirmRemove(activity, activity.getString(R.string.delete));
                        return;
                    } else {
                        this.videoFileController.addVideo(getContext());
                        return;
                    }
                case R.id.like:
                    this.videoFileController.toggleLike(getContext());
                    return;
                case R.id.more:
                    this.dialogController.showOptionsMenu(activity, this.playbackSpeedLabel);
                    return;
                case R.id.remove:
                    this.videoFileController.removeVideo(getContext());
                    return;
                case R.id.share:
                    // Playback state is recorded before sharing leaves the dialog, so the resume
                    // callback can restore it.
                    onFinished();
                    this.videoFileController.shareVideo(getContext());
                    return;
                case R.id.subscribe:
                    VideoFile video2 = this.videoFileController.getVideo();
                    if (video2.subscribed) {
                        // An ownerId greater than zero uses the profile_friend_cancel text,
                        // otherwise profile_unsubscribe.
                        this.dialogController.confirmUnsubscribe(activity, video2.ownerId > 0 ? activity.getString(R.string.profile_friend_cancel) : activity.getString(R.string.profile_unsubscribe));
                        return;
                    } else {
                        this.videoFileController.subscribeToOwner(activity);
                        this.videoView.scheduleHideUi();
                        return;
                    }
                case R.id.unsubscribe:
                    this.videoFileController.unsubscribeFromOwner(activity);
                    return;
                case R.id.video_album_add:
                    this.dialogController.showAlbumsDialog(activity);
                    return;
                case R.id.video_copy_link:
                    this.videoFileController.copyLink(getContext());
                    return;
                case R.id.video_open_in_browser:
                    this.videoFileController.openInBrowser(activity);
                    this.videoView.setPausedBeforeMenu(true);
                    return;
                case R.id.video_report:
                    this.dialogController.showReportMenu(activity);
                    return;
                default:
                    // The remaining ids need a player and are dropped when there is none. Example:
                    // video_playback_speed_150 sets the label to its string and the speed to 1.5f;
                    // that label is what the next showOptionsMenu receives.
                    PlayerBase videoPlayer = this.playerItem.getPlayer();
                    if (videoPlayer != null) {
                        switch (menuId) {
                            case R.id.video_playback_speed:
                                this.dialogController.showPlaybackSpeedMenu(activity, videoPlayer.getSpeed());
                                return;
                            case R.id.video_playback_speed_025:
                                this.playbackSpeedLabel = R.string.video_playback_speed_025;
                                videoPlayer.setSpeed(0.25f);
                                return;
                            case R.id.video_playback_speed_050:
                                this.playbackSpeedLabel = R.string.video_playback_speed_050;
                                videoPlayer.setSpeed(0.5f);
                                return;
                            case R.id.video_playback_speed_075:
                                this.playbackSpeedLabel = R.string.video_playback_speed_075;
                                videoPlayer.setSpeed(0.75f);
                                return;
                            case R.id.video_playback_speed_125:
                                this.playbackSpeedLabel = R.string.video_playback_speed_125;
                                videoPlayer.setSpeed(1.25f);
                                return;
                            case R.id.video_playback_speed_150:
                                this.playbackSpeedLabel = R.string.video_playback_speed_150;
                                videoPlayer.setSpeed(1.5f);
                                return;
                            case R.id.video_playback_speed_200:
                                this.playbackSpeedLabel = R.string.video_playback_speed_200;
                                videoPlayer.setSpeed(2.0f);
                                return;
                            case R.id.video_playback_speed_normal:
                                this.playbackSpeedLabel = R.string.video_playback_speed_normal;
                                videoPlayer.setSpeed(1.0f);
                                return;
                            default:
                                // Any id that matches no case above is passed on as a quality
                                // choice.
                                this.videoView.setQualityFromId(menuId);
                                return;
                        }
                    } else {
                        return;
                    }
            }
        }
    }

    @Override
    public void onAutoPlayStarted(final Media media) {
        // Assumes the media is a VideoPlaybackController; nothing happens until it has a player.
        PlayerBase playerBase = ((VideoPlaybackController) media).getPlayer();
        if (playerBase != null) {
            this.playbackSpeedLabel = R.string.video_playback_speed_normal;
            PlayerBase.VideoSize videoSize = playerBase.getVideoSize();
            // The view is sized from the player's reported video size before the surface is
            // attached.
            this.videoView.setVideoSize(videoSize.width, videoSize.height);
            playerBase.attachView(this.videoView.getVideoView());
            // Button image and video info update on a later post, after the player is attached.
            ViewUtils.post(new Runnable() {
                @Override
                public void run() {
                    FullScreenVideoDialog.this.videoView.updatePlayButtonImage();
                    FullScreenVideoDialog.this.videoView.onVideoChanged(((VideoPlaybackController) media).getVideo());
                }
            });
        }
    }

    @Override
    public void onAutoPlayAttached(Media media) {
    }

    @Override
    public void onAutoPlayReady(Media media, VideoPlayer2 videoPlayer2) {
        // A started media binds the new player view; otherwise pending load is turned off, as in
        // the constructor.
        if (media.isStarted()) {
            media.bindView(videoPlayer2);
        } else {
            media.setPendingLoad(false);
        }
    }

    @Override
    public void onCloseAnimationEnd(Media media) {
    }

    @Override
    public Media getAutoPlayInterface() {
        // Returns the same controller as getAdSession.
        return this.playerItem;
    }

    @Override
    public boolean isBlocked() {
        // Blocked state comes from the controller, while isPlaying comes from the view.
        return this.playerItem.isActive();
    }

    @Override
    public boolean isPlaying() {
        return this.videoView.isActive();
    }

    /**
     * The argument is not read; the call only makes the video view's controls visible.
     */
    @Override
    public void setPaused(boolean z) {
        this.videoView.setUIVisibility(true);
    }

    @Override
    public void resumePlayback() {
        // Passes false to startPlayback.
        this.videoView.startPlayback(false);
    }

    @Override
    public void pausePlayback() {
        this.videoView.pausePlayback();
    }

    @Override
    public Media getAdSession() {
        return this.playerItem;
    }

    @Override
    public void resetPlayer() {
        // Only reschedules auto-hide of the controls; the player itself is not touched.
        this.videoView.scheduleHideUi();
    }
}
