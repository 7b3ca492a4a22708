/*
 * Runs the story capture screen: a camera preview with shutter, flash, camera-switch, gallery and
 * masks controls, which hands a captured photo, recorded video or picked gallery file to an editor
 * view placed in the preview container. Camera or editor mode is derived only from whether
 * editorView is null. After editing, the editor calls back through setProcessing or onFileSaved,
 * which return a result to a calling activity, upload straight to the parent story's owner, or
 * open the share screen. Mask picks go through onMaskSelected into applyMask, which downloads the
 * mask and drives progress, author and action overlays with timed handler messages. The host
 * activity must forward resume, pause, destroy, key, back, activity-result and permission events
 * to this view.
 */
package com.vk.stories;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.attachpicker.AlbumQueries;
import com.vk.attachpicker.PhotoVideoAttachActivity;
import com.vk.attachpicker.util.StickerFetcher;
import com.vk.camera.CameraObject;
import com.vk.camera.focus.CameraView;
import com.vk.camera.focus.CameraWindowUtils;
import com.vk.core.network.RxFileDownloader;
import com.vk.core.storage.StorageUtils;
import com.vk.core.util.AnimationUtils2;
import com.vk.core.util.ContextUtils;
import com.vk.core.util.DelayedAction;
import com.vk.core.util.RxUtils;
import com.vk.core.util.Screen;
import com.vk.core.util.ToastUtils;
import com.vk.core.widget.TapListener;
import com.vk.core.widget.TouchDetector;
import com.vk.core.widget.ViewFader;
import com.vk.dto.masks.Mask;
import com.vk.dto.masks.MaskSection;
import com.vk.dto.masks.MasksListItem;
import com.vk.dto.stories.entities.stat.StoryStatContainer;
import com.vk.dto.stories.model.StoryEntry;
import com.vk.dto.stories.model.StoryEntryExtended;
import com.vk.dto.stories.model.StoryOwner;
import com.vk.dto.stories.model.StoryUploadParams;
import com.vk.extensions.ViewKt;
import com.vk.imageloader.ImageSize;
import com.vk.imageloader.view.VKImageView;
import com.vk.lists.Paginator;
import com.vk.location.LocationRx;
import com.vk.masks.MaskManager;
import com.vk.masks.MaskSession;
import com.vk.media.camera.CameraHolder;
import com.vk.media.camera.CameraUtils;
import com.vk.media.recorder.RecorderBase;
import com.vk.mediastore.MediaAlbum;
import com.vk.mediastore.MediaStoreEntry;
import com.vk.mediastore.MediaStorage;
import com.vk.permission.PermissionHelper;
import com.vk.permission.PermissionRationale;
import com.vk.profile.base.BaseProfileFragment;
import com.vk.stickers.StickerCache;
import com.vk.stories.authors.GroupsCache;
import com.vk.stories.editor.BaseStoryEditorView;
import com.vk.stories.editor.PhotoStoryEditorView;
import com.vk.stories.editor.VideoStoryEditorView;
import com.vk.stories.masks.MasksAdapter;
import com.vk.stories.masks.MasksView;
import com.vk.stories.util.StoriesUtils;
import com.vk.stories.view.GestureHelper;
import com.vk.stories.view.ShutterButton;
import com.vk.stories.view.StoryView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;

import pub.devrel.easypermissions.EasyPermissions;

import sova.x.R;
import sova.x.api.masks.MaskListResponse;
import sova.x.api.masks.MasksGetByIdRequest;
import sova.x.api.masks.MasksHasNewRequest;
import sova.x.attachments.PendingStoryAttachment;
import sova.x.data.StatsTracker;
import sova.x.fragments.WebViewFragment;
import sova.x.ui.CircularProgressView;
import sova.app.utils.L;

/**
 * Each implemented interface is served here: CompletionCallback by onComplete (opens the photo
 * editor), BitmapCallback by onFrameReady (delivers the frame), EditorHost by addTooltip,
 * clearDraft, setProcessing and onFileSaved, MasksAdapter.Listener by onMaskSelected and
 * onMaskChanged, and the permission callbacks by forwarding to permissionHelper.
 */
public class StoryCreateView extends StoryMasksView
        implements CameraUtils.CompletionCallback, CameraUtils.BitmapCallback, BaseStoryEditorView.EditorHost,
        MasksAdapter.Listener, EasyPermissions.PermissionCallbacks {
    private static final String LOG_TAG = "b";

    /**
     * Delay used by restartCameraPreview before startCameraRunnable builds the camera view, when
     * no camera view exists yet.
     */
    private final long cameraStartDelayMs;
    /**
     * Notified from finish; may be null, so finish checks it first.
     */
    private final CloseListener closeListener;
    /**
     * Chooses which header layout is inflated into topButtonsPanel: the swipe variant or the close
     * variant.
     */
    private final boolean swipeHeader;

    /**
     * Passed to StoryTextLoader.load when storyMode is 0, to fetch the draft text for the editor.
     */
    private final int maskCategory;
    /**
     * -1 means plain capture; any other value counts as share mode (isShareMode), changes the
     * shutter shape, makes setProcessing and onFileSaved open the share screen with "instant" set
     * to true, and is passed to every editor through init.
     */
    private final int storyMode;

    /**
     * Receives the mask lifecycle events raised here: cleared, applied, downloaded, download
     * failed or cancelled, and editor opened or closed.
     */
    private final MaskSession maskSession = MaskSession.create();

    /**
     * Collects which features were used on the camera screen so trackCameraScreen can report them
     * in a single stats event.
     */
    private final UsageTracker actionState;

    /**
     * Consumed once in startCameraRunnable: the first camera view gets auto recording enabled, and
     * the flag is then cleared so later camera views do not.
     */
    private boolean autoStartRecord = false;

    /**
     * Sent to the share screen; while it is 0 openEditor also prefetches the groups cache when
     * publishing as a group is allowed.
     */
    private int publishFromId;
    /**
     * Text handed to each editor in openEditor; when storyMode is 0 it may be replaced
     * asynchronously by the loaded story text.
     */
    private String draftText = "";
    /**
     * Mask id that filterMasks pins to the top of the catalog; null or empty disables the pinning.
     */
    String preselectedMaskId = null;

    //region Common
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Main-thread handler behind postOnUi, postOnUiDelayed and removeFromUi; removeFromUi only
     * cancels runnables posted through this handler, so longPressRunnable and startCameraRunnable
     * must always be posted via these wrappers.
     */
    private final Handler handler;

    /**
     * Set in onScreenDestroyed; startCameraRunnable returns early when it is true, so a start
     * posted before destruction never creates a camera view afterwards.
     */
    private boolean destroyed;
    /**
     * Last enable value passed to animateControls; handleBack closes the masks panel only while
     * this is true.
     */
    private boolean controlsEnabled;

    /**
     * 500 ms throttle shared by takePhoto, startVideoRecording and switchCamera: each one returns
     * while it is pending and schedules it otherwise, so at most one of these actions starts per
     * 500 ms window.
     */
    private final DelayedAction clickThrottle = new DelayedAction(500L);

    // for flash
    private boolean flashAvailable;

    /**
     * TouchDetector built in the constructor and attached to the camera view, so vertical swipes
     * on the preview open or close the masks panel.
     */
    private View.OnTouchListener touchListener;
    /**
     * True while the shutter's transition to the editor is running; stops onFrameReady from
     * stopping the preview mid-animation, and the transition's end listener stops it instead.
     */
    boolean animatingToEditor;
    /**
     * Set by takePhoto once a picture is requested and cleared in onFrameReady; the editor
     * transition's end listener leaves the preview running while it is set.
     */
    boolean captureInProgress;

    /**
     * Non-null while a mask download subscription is live; applyMask and loadMaskFromDeepLink
     * dispose it before starting another, so at most one download feeds the overlays.
     */
    Disposable maskDownloadDisposable;

    /**
     * Registers a subscription in the shared container so onScreenDestroyed disposes it, and
     * returns the same object so callers can also keep their own handle, as applyMask does.
     */
    private Disposable addDisposable(Disposable o) {
        disposables.add(o);
        return o;
    }

    //endregion

    //region Preview + Editor
    private FrameLayout previewContainer;
    /**
     * Null in camera mode; set at the start of openEditor and cleared at the end of the
     * closeEditor animation or when the share screen returns OK.
     */
    private BaseStoryEditorView editorView;
    /**
     * Remembers whether the masks panel was open when recording started or a frame arrived;
     * restoreMaskPanel reopens it and resets the flag.
     */
    private boolean maskPanelWasVisible;
    //endregion

    //region Header
    private StoryEntryExtended parentStory;

    private FrameLayout topButtonsPanel;
    /**
     * Never null after the constructor: a detached TextView stands in when the header layout has
     * no tv_reply, so the alpha animations always have a target.
     */
    private TextView replyTextView;

    /**
     * Shows the camera permission rationale in cameraPermissionContainer and calls
     * restartCameraPreview once access is available; onScreenResumed and closeEditor re-run its
     * grant flow.
     */
    private PermissionRationale permissionHelper;
    private FrameLayout cameraPermissionContainer;
    //endregion

    //region Camera
    private boolean idle = true;
    /**
     * Last volume key action accepted by handleKeyEvent; repeats of the same action are ignored.
     * -1 means none, and closeEditor resets it to -1.
     */
    private int lastKeyAction = -1;
    /**
     * Elapsed realtime of the last accepted volume key event; on key up it holds the key-down time
     * used to tell a short press from a hold.
     */
    private long lastKeyDownTime = -1L;

    private FrameLayout cameraContainer;
    /**
     * Stays null until startCameraRunnable runs, so most users check it before calling into the
     * camera.
     */
    CameraView cameraView;
    /**
     * Latest result of locationTask; buildUploadParams attaches it when present.
     */
    Location lastLocation;
    /**
     * Non-null while a location fetch runs; onScreenResumed starts a new one only when none is in
     * flight, and onPostExecute clears it.
     */
    AsyncTask<Void, Void, Location> locationTask;
    /**
     * Posted 200 ms after a volume key down; if it runs before the key-up removes it, the key is
     * being held, so shutter touch is disabled and video recording starts. animateControls
     * re-enables the touch later.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (isCameraMode()) {
                setCameraButtonEnabled(false);
                startVideoRecording();
            }
        }
    };
    //endregion

    //region Gallery
    private View galleryThumbnailContainer;
    private VKImageView galleryThumbnail;
    private View cameraRollView;
    /**
     * Cover entry of the first album that has entries, as chosen by updateGalleryThumbnail.
     */
    private MediaStoreEntry galleryEntry;
    //endregion

    //region Footer
    private ImageView closeButton;
    private ImageView flashButton;
    private ImageView settingsButton;
    private ImageView switchCameraButton;
    private ShutterButton shutterButton;

    private StoryParentView parentStoryView;
    /**
     * Touch handler on the shutter; handleKeyEvent reads its longPressed flag so the volume keys
     * do nothing while a touch long press is active.
     */
    private CameraTouchListener touchHandler;
    //endregion

    //region Masks
    private View maskProgressView;
    private CircularProgressView maskLoadProgress;
    private ViewFader maskProgressAnimator;
    private View maskAuthorView;
    private ViewFader maskAuthorAnimator;
    private VKImageView maskAuthorAvatar;
    private TextView maskAuthorName;
    private TextView maskActionText;
    private ViewFader maskActionAnimator;

    /**
     * Holds the displayed mask catalog and the selected mask; its selection is the source for
     * upload params, the flash button and double-tap camera switching.
     */
    MasksAdapter masksAdapter;
    /**
     * Loads the mask catalog into masksView; each load ends in onNewData, and reloadMasks reruns
     * it.
     */
    private Paginator paginator;
    /**
     * Fader for the whole masks panel, built in the constructor with a slide-and-fade animation.
     */
    private ViewFader masksPanelAnimator;
    private MasksView masksView;

    private FrameLayout maskButtonContainer;
    private ImageView maskPanelSwitch;
    private TextView newMasksBadge;
    //endregion

    private final int MSG_HIDE_PROGRESS = 0;
    private final int MSG_HIDE_AUTHOR = 1;
    private final int MSG_SHOW_ACTION = 2;
    private final int MSG_HIDE_ACTION = 3;

    /**
     * Runs the delayed overlay fades on the main thread; using messages lets later calls cancel or
     * reschedule pending fades with removeMessages.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HIDE_PROGRESS) {
                maskProgressAnimator.fadeOut(true);
            } else if (msg.what == MSG_HIDE_AUTHOR) {
                maskAuthorAnimator.fadeOut(true);
            } else if (msg.what == MSG_SHOW_ACTION) {
                maskActionAnimator.fadeIn();
            } else if (msg.what == MSG_HIDE_ACTION) {
                maskActionAnimator.fadeOut(true);
            }
        }
    };

    /**
     * Every adapter change, including DiffUtil dispatches and notifyDataSetChanged, refreshes
     * masksView so it stays in step with the adapter contents.
     */
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public final void onChanged() {
            masksView.refresh();
        }

        @Override
        public final void onItemRangeChanged(int positionStart, int itemCount) {
            masksView.refresh();
        }

        @Override
        public final void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            masksView.refresh();
        }

        @Override
        public final void onItemRangeInserted(int positionStart, int itemCount) {
            masksView.refresh();
        }

        @Override
        public final void onItemRangeRemoved(int positionStart, int itemCount) {
            masksView.refresh();
        }

        @Override
        public final void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            masksView.refresh();
        }
    };

    /**
     * Builds the screen in a fixed order: fields, swipe detector, layout inflation, view lookups,
     * permission rationale, click listeners, parent story binding, shutter touch handler, mask
     * views and paginator, badge and draft text loads, control reset, sticker prefetch, optional
     * deep-link mask and the open-camera stats event. The context must be an Activity, because it
     * is cast to one for the permission rationale and for startActivityForResult.
     */
    public StoryCreateView(@NonNull final Context context, boolean swipeHeader, final String maskId, @Nullable final StoryEntryExtended parentStory,
                    final CloseListener closeListener, long cameraStartDelayMs, final String action, boolean autoStartRecord,
                    int maskCategory, String preselectedMaskId, int storyMode, String draftText) {
        super(context);

        handler = new Handler(Looper.getMainLooper());

        this.actionState = new UsageTracker();
        this.closeListener = closeListener;
        this.swipeHeader = swipeHeader;
        this.cameraStartDelayMs = cameraStartDelayMs;
        this.parentStory = parentStory;
        this.autoStartRecord = autoStartRecord;
        this.maskCategory = maskCategory;
        this.preselectedMaskId = preselectedMaskId;
        this.draftText = draftText;

        this.storyMode = storyMode;

        // Only the swipe callbacks are used; the tap, press and release callbacks are left empty.
        // 40 dp is passed as the detector's distance setting.
        TouchDetector touchDetector = new TouchDetector(getContext(), Screen.dp(40), new TapListener.Callback2() {
            @Override
            public void onTap(int id) {
            }

            @Override
            public void onPress(int id) {
            }

            @Override
            public void onRelease() {
            }
        });
        touchDetector.setSwipeListener(new TouchDetector.SwipeListener() {
            @Override
            public boolean onSwipeUp() {
                // Swipe up toggles the panel when masks are supported, and otherwise can only
                // close an already open panel; returning true consumes the gesture either way.
                if (isMasksSupported()) {
                    if (isMasksPanelVisible())
                        hideMasksPanel(true);
                    else
                        toggleMasksPanel();
                } else {
                    if (isMasksPanelVisible())
                        hideMasksPanel(true);
                }
                return true;
            }

            @Override
            public boolean onSwipeDown() {
                // Swipe down only ever closes the panel, and is consumed even when the panel is
                // already hidden.
                if (isMasksPanelVisible())
                    hideMasksPanel(true);
                return true;
            }
        });
        this.touchListener = touchDetector;
        // Inflates the main layout attached to this view, so every findViewById below depends on
        // this line running first.
        LayoutInflater.from(getContext()).inflate(R.layout.view_create_story, this, true);

        this.previewContainer = findViewById(R.id.fl_preview_container);
        this.topButtonsPanel = findViewById(R.id.fl_top_buttons_panel);

        LayoutInflater.from(getContext()).inflate(this.swipeHeader ? R.layout.layout_stories_header_swipe : R.layout.layout_stories_header_close,
                this.topButtonsPanel, true);
        this.replyTextView = this.topButtonsPanel.findViewById(R.id.tv_reply);
        // The swipe header may not contain a reply label; a detached TextView keeps later setText
        // and alpha calls from failing.
        if (this.replyTextView == null) {
            this.replyTextView = new TextView(getContext());
        }
        this.cameraPermissionContainer = findViewById(R.id.fl_camera_permission_container);
        // Camera permissions are passed for both permission lists; the Function0 restarts the
        // camera preview once access is granted.
        this.permissionHelper = new PermissionRationale((Activity) getContext(), null, this.cameraPermissionContainer,
                R.string.permissions_stories_camera, R.string.permissions_stories_camera_settings,
                PermissionHelper.INSTANCE.getRequestCode(),
                PermissionHelper.INSTANCE.getCameraPermissions(),
                PermissionHelper.INSTANCE.getCameraPermissions(),
                new Function0<Unit>() {
                    @Override
                    public final Unit invoke() {
                        StoryCreateView.this.restartCameraPreview();
                        return Unit.INSTANCE;
                    }
                },
                false, com.vk.permission.R.color.muted_black,
                com.vk.permission.R.color.white, com.vk.permission.R.color.muted_black,
                com.vk.permission.R.drawable.vkui_bg_button_white);

        this.cameraContainer = findViewById(R.id.fl_camera_container);

        this.galleryThumbnailContainer = findViewById(R.id.iv_gallery_thumbnail_container);
        this.galleryThumbnail = findViewById(R.id.iv_gallery_thumbnail);
        this.cameraRollView = findViewById(R.id.gallery_camera_roll);

        this.closeButton = findViewById(R.id.iv_close);
        this.flashButton = findViewById(R.id.iv_flash);
        this.settingsButton = findViewById(R.id.iv_settings);
        this.switchCameraButton = findViewById(R.id.iv_switch_camera);
        this.shutterButton = findViewById(R.id.shutter_button);
        // Share mode gives the shutter its share radius and border, matching the share styling in
        // the shutter's editor animation.
        if (this.storyMode != -1) {
            this.shutterButton.setShareRadius(ShutterButton.SHARE_SIZE);
            this.shutterButton.setShareBorder(ShutterButton.SHARE_SIZE);
        }

        // The gallery button is ignored while recording; otherwise it clears the mask selection,
        // records gallery use and opens the single-item picker with request code 1, which
        // handleActivityResult reads.
        ViewKt.setGuardedClickListener(this.galleryThumbnail, new View.OnClickListener() {

            public final void onClick(View view) {
                if (StoryCreateView.this.isRecording())
                    return;

                try {
                    // Clears any selected mask: with a selection, passing null makes applyMask(0,
                    // null) remove it; without one, null equals the null selection and the session
                    // only gets onMaskCleared. Exceptions from this step are swallowed so the
                    // picker still opens.
                    StoryCreateView.this.onMaskSelected(0, null);
                } catch (Exception e) {
                }
                StoryCreateView.this.actionState.markGalleryUsed();

                final Intent intent = new Intent(StoryCreateView.this.getContext(), PhotoVideoAttachActivity.class);
                intent.putExtra("single_mode", true);

                intent.putExtra("media_type", 111);
                intent.putExtra("camera_enabled", false);

                intent.putExtra("prevent_styling_photo", true);
                intent.putExtra("prevent_styling_video", false);
                intent.putExtra("big_previews", true);

                // Same 15000 ms limit that startCameraRunnable sets as the camera's maximum
                // recording length.
                intent.putExtra("video_max_length_ms", 15000L);

                intent.putExtra("only_accept_for_stories", true);
                ((Activity) StoryCreateView.this.getContext()).startActivityForResult(intent, 1);
            }
        });
        // Sets the close-clicked flag before handleBack so the stats event reports "go_back_icon"
        // instead of "go_back_button"; handleBack clears the flag afterwards. Ignored while
        // recording.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (!StoryCreateView.this.isRecording()) {
                    StoryCreateView.this.actionState.markCloseClicked();

                    StoryCreateView.this.handleBack();
                }
            }
        });
        this.flashButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view) {
                if (StoryCreateView.this.isRecording()) {
                    return;
                }
                // Toggles between flash modes 2 and 0; any mode other than 2 switches to 2 with
                // the flash-on icon.
                if (StoryCreateView.this.cameraView.getFlashMode() == 2) {
                    StoryCreateView.this.flashButton.setImageResource(R.drawable.ic_flash_off_48);
                    StoryCreateView.this.cameraView.setFlashMode(0);
                } else {
                    flashButton.setImageResource(R.drawable.ic_flash_on_48);
                    cameraView.setFlashMode(2);
                }
            }
        });
        // Opens the privacy settings screen with request code 3; handleActivityResult closes this
        // screen when it returns OK.
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (!isRecording()) {
                    actionState.markSettingsUsed();
                    Intent intent = new Intent(getContext(), StoryPrivacySettingsActivity.class);
                    intent.putExtra("from_create_story", true);
                    intent.putExtra("settings_key", "stories");
                    ((Activity) getContext()).startActivityForResult(intent, 3);
                }
            }
        });

        this.parentStoryView = findViewById(R.id.story_parent_view);
        // The parent view is always bound, even with no parent story, in which case the entry's
        // parent is null. Touch is disabled so it cannot take the camera's gestures.
        StoryEntry parent = new StoryEntry();
        parent.setParentStory(this.parentStory);
        this.parentStoryView.bind(parent);
        this.parentStoryView.touchEnabled = false;

        // The reply label text follows the parent owner type: users get their name in the title,
        // communities and promo owners fixed strings, and any other type an empty string.
        if (this.replyTextView != null && this.parentStory != null) {
            String reply = "";
            if (this.parentStory == null)
                this.replyTextView.setText(reply);
            else {
                StoryOwner owner = this.parentStory.getOwner();
                switch (owner.getOwnerType()) {
                    case User:
                        reply = getResources().getString(R.string.stories_user_parent_story_title, new Object[]{StoryView.getOwnerName(owner)});
                        break;

                    case Community:
                        reply = getResources().getString(R.string.stories_reply_to_community);
                        break;

                    case Promo:
                        reply = getResources().getString(R.string.stories_promo_parent_story_title);
                        break;

                    default:
                        break;
                }
                this.replyTextView.setText(reply);
            }
        }

        // The switch button is wired only when there are several cameras; with one camera it is
        // removed from layout.
        if (CameraHolder.getInstance().hasMultipleCameras()) {
            this.switchCameraButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    switchCamera();
                }
            });
        } else {
            this.switchCameraButton.setVisibility(View.GONE);
        }

        // At this point masksAdapter has not been created yet, so flashAvailable is false and the
        // flash stays hidden; it is recomputed 300 ms after the camera view is created, on each
        // catalog load via onMaskChanged, and after switching camera.
        updateFlashButton();
        // editorView is still null here, so this is camera mode and the thumbnail does load.
        reloadGalleryThumbnail();

        this.touchHandler = new CameraTouchListener(getContext());
        // Shutter gestures (tap, long press, double tap, upward zoom drag) are all decoded by
        // CameraTouchListener.
        this.shutterButton.setOnTouchListener(touchHandler);

        this.maskProgressView = findViewById(R.id.fl_mask_progress);
        this.maskLoadProgress = findViewById(R.id.cpb_mask_load_progress);
        this.maskProgressAnimator = new ViewFader(this.maskProgressView);

        this.maskAuthorView = findViewById(R.id.fl_mask_author);
        this.maskAuthorAnimator = new ViewFader(this.maskAuthorView);
        this.maskAuthorAvatar = this.maskAuthorView.findViewById(R.id.iv_mask_author);
        this.maskAuthorName = this.maskAuthorView.findViewById(R.id.tv_mask_author);

        this.maskActionText = findViewById(R.id.tv_mask_action);
        this.maskActionAnimator = new ViewFader(this.maskActionText);

        this.masksView = findViewById(R.id.rpv_masks);
        this.masksView.setVisibility(View.GONE);
        // The observer is registered before the adapter is attached, so the first catalog load
        // already refreshes masksView.
        this.masksAdapter = new MasksAdapter(this);
        this.masksAdapter.registerAdapterDataObserver(this.adapterObserver);
        this.masksView.getPagindatedView().setAdapter(this.masksAdapter);
        this.paginator = Paginator.builder(new Paginator.PaginationCallbacks<ArrayList<MasksListItem>>() {
            @Override
            public final io.reactivex.Observable<ArrayList<MasksListItem>> loadFirstPage(Paginator paginator, boolean z) {
                return MaskManager.getInstance().getCatalog(z);
            }

            @Override
            public final io.reactivex.Observable<ArrayList<MasksListItem>> loadNext(String str, Paginator paginator) {
                return MaskManager.getInstance().getCatalog(false);
            }

            @Override
            public final void onNewData(io.reactivex.Observable<ArrayList<MasksListItem>> observable, final boolean z, final Paginator paginator) {
                observable.subscribe(new Consumer<ArrayList<MasksListItem>>() {
                    @Override
                    public final void accept(ArrayList<MasksListItem> arrayList) throws Exception {
                        // The filtered list replaces the adapter items. firstLoad must be read
                        // before the swap, because afterwards the item count is no longer the old
                        // one.
                        final ArrayList<MasksListItem> a = StoryCreateView.this.filterMasks(arrayList);
                        boolean firstLoad = StoryCreateView.this.masksAdapter.getItemCount() == 0;
                        paginator.setNextFrom((String) null);
                        // l is the adapter's own list, not a copy, so the diff must be computed
                        // before clear() below; clearing first would make the old size 0 and turn
                        // every change into an insertion.
                        final ArrayList<MasksListItem> l = StoryCreateView.this.masksAdapter.getItems();
                        DiffUtil.DiffResult calculateDiff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                            public final int getOldListSize() {
                                return l.size();
                            }

                            public final int getNewListSize() {
                                return a.size();
                            }

                            // Items compare with equals for both identity and contents, so a mask
                            // that changed without changing equality is not redrawn by this diff.
                            public final boolean areItemsTheSame(int i, int i2) {
                                return l.get(i).equals(a.get(i2));
                            }

                            public final boolean areContentsTheSame(int i, int i2) {
                                return areItemsTheSame(i, i2);
                            }
                        });
                        StoryCreateView.this.masksAdapter.getItems().clear();
                        StoryCreateView.this.masksAdapter.getItems().addAll(a);
                        // Items are swapped before dispatching so the adapter reads the new list
                        // while applying the updates, then onMaskChanged recomputes the flash
                        // button.
                        calculateDiff.dispatchUpdatesTo(StoryCreateView.this.masksAdapter);
                        StoryCreateView.this.onMaskChanged();

                        // Opens the panel without animation only on a load into an empty adapter,
                        // when the paginator's flag is true, the panel is closed and
                        // shouldShowMasks agrees.
                        if (firstLoad && !StoryCreateView.this.isMasksPanelVisible() && z && StoryCreateView.this.shouldShowMasks()) {
                            markMasksShown();
                            StoryCreateView.this.showMasksPanel(false);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable th) throws Exception {
                    }
                });
            }
        })
                .buildAndBind(this.masksView.getPagindatedView());
        // Disables pull-to-refresh so catalog reloads only happen through reloadMasks.
        this.masksView.getPagindatedView().setSwipeRefreshEnabled(false);
        // Tapping the download progress overlay clears the mask, which disposes the running
        // download inside applyMask.
        this.maskProgressView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                onMaskSelected(0, null);
            }
        });

        // Masks panel switch button animation
        this.masksPanelAnimator = new ViewFader(this.masksView) {
            // The panel hides by sliding 16 dp down while fading out, and shows by returning to
            // translation 0 and full alpha, both in 195 ms.
            final float hiddenOffset = (float) Screen.dp(16);

            @Override
            public final Animator createFadeInAnimator(@NonNull View view) {
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(new Animator[]{ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, new float[]{0.0f}), ObjectAnimator.ofFloat(view, View.ALPHA, new float[]{1.0f})});
                animatorSet.setDuration(195);
                animatorSet.setInterpolator(AnimationUtils2.linearOutSlowInInterpolator);
                return animatorSet;
            }

            @NonNull
            @Override
            public final Animator createFadeOutAnimator(@NonNull View view) {
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(new Animator[]{ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, new float[]{this.hiddenOffset}), ObjectAnimator.ofFloat(view, View.ALPHA, new float[]{0.0f})});
                animatorSet.setDuration(195);
                animatorSet.setInterpolator(AnimationUtils2.linearOutSlowInInterpolator);
                return animatorSet;
            }

            @Override
            public final void resetAlpha(@NonNull View view) {
                // Puts the panel in its hidden pose so the next fade-in starts 16 dp low and
                // transparent.
                view.setTranslationY(this.hiddenOffset);
                view.setAlpha(0.0f);
            }
        };
        this.maskButtonContainer = findViewById(R.id.fl_mask_button_container);
        this.maskPanelSwitch = findViewById(R.id.iv_mask_panel_switch);
        MaskManager.getInstance();
        // Without mask support the button is made INVISIBLE rather than GONE, so it keeps its
        // space in the layout.
        if (MaskManager.isSupported()) {
            this.maskButtonContainer.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    if (isMasksPanelVisible()) {
                        hideMasksPanel(true);
                    } else {
                        actionState.markMasksUsed();

                        toggleMasksPanel();
                    }
                }
            });
        } else {
            this.maskButtonContainer.setVisibility(View.INVISIBLE);
        }
        this.newMasksBadge = findViewById(R.id.tv_new_masks_badge);

        // Asks the server how many masks are new and shows or hides the badge.
        loadNewMasksBadge();

        // Only story mode 0 loads the draft text for the mask category; the result overwrites
        // draftText whenever it arrives, and only editors opened afterwards see it.
        if (this.storyMode == 0)
            addDisposable(StoryTextLoader.load(this.maskCategory).subscribe(new Consumer<String>() {
                @Override
                public final void accept(String text) throws Exception {
                    StoryCreateView.this.draftText = text;
                }
            }, RxUtils.defaultErrorLogger()));

        // Enables the controls; editorView is still null, so the editor touch branch does not run.
        resetControls();
        StickerFetcher.fetch();
        StickerCache.getInstance().prefetch();

        // A deep-linked mask is loaded 500 ms later through loadMaskFromDeepLink and counts as
        // masks use in the stats.
        if (!TextUtils.isEmpty(maskId))
            handler.postDelayed(new Runnable() {
                public final void run() {
                    actionState.markMasksUsed();
                    StoryCreateView.this.loadMaskFromDeepLink(maskId);
                }
            }, 500);

        // The open-camera stats event is sent once per construction, with "other" when no action
        // was given.
        final StatsTracker.Event2 event2 = StatsTracker.event("stories_open_camera");
        if (TextUtils.isEmpty(action))
            event2.put("action", "other");
        else
            event2.put("action", action);
        event2.send();
    }

    /**
     * Camera mode and editor mode are exact opposites, both derived only from editorView.
     */
    public final boolean isCameraMode() {
        return this.editorView == null;
    }

    public final boolean isEditorMode() {
        return this.editorView != null;
    }

    /**
     * True only when a parent story exists and its story asks to publish to the parent;
     * setProcessing and onFileSaved then upload directly.
     */
    private boolean isPublishToParent() {
        return this.parentStory != null && this.parentStory.getStory().publishToParent;
    }

    private boolean isShareMode() {
        return this.storyMode != -1;
    }

    /**
     * Sends the camera screen event at most once until closeEditor calls resetLogged. action_facts
     * lists the features used; for example, picking a gallery photo after opening settings sends
     * action "gallery_photo" with facts ["use_gallery", "use_settings"].
     */
    private void trackCameraScreen(String action) {
        if (this.actionState.isLogged())
            return;
        this.actionState.markLogged();
        final StatsTracker.Event2 event2 = StatsTracker.event("stories_camera_screen");
        event2.put("action", action);
        final JSONArray jsonArray = new JSONArray();
        if (this.actionState.isGalleryUsed()) jsonArray.put("use_gallery");
        if (this.actionState.isSettingsUsed()) jsonArray.put("use_settings");
        if (this.actionState.isMasksUsed()) jsonArray.put("use_masks");
        event2.put("action_facts", jsonArray);
        event2.send();
    }

    public final void onGoBackSwipe() {
        trackCameraScreen("go_back_swipe");
    }

    /**
     * Notifies the close listener and clears the fullscreen flag that openEditor sets on the
     * window.
     */
    public void finish(boolean param) {
        if (this.closeListener != null) {
            this.closeListener.onClose();
        }

        if (this.getContext() instanceof Activity) {
            final Window window = ((Activity) this.getContext()).getWindow();
            if (window != null)
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    //region Lifecycle from CreateStoryActivity
    public final void onScreenResumed() {
        L.verbose("resume");
        if (this.cameraView != null) {
            this.cameraView.onResume();
        }
        if (this.isCameraMode()) {
            this.permissionHelper.onGrantAccessClicked();
            if (this.locationTask == null) {
                locationTask = new AsyncTask<Void, Void, Location>() {
                    @Override
                    protected final void onPostExecute(final Location location) {
                        StoryCreateView.this.lastLocation = location;
                        StoryCreateView.this.locationTask = null;
                    }

                    @Override
                    protected final Location doInBackground(final Void... voids) {
                        return LocationRx.INSTANCE.getCurrentLocation(StoryCreateView.this.getContext());
                    }
                };
                this.locationTask.execute();
            }
            this.resetControls();
            this.animateRecordingState(false, false);
            this.shutterButton.resetState(false);
        } else if (isEditorMode()) {
            this.editorView.onShowEditor();
        }
        this.reloadGalleryThumbnail();
        this.markIdle();
    }

    /**
     * Stops the preview and cancels any pending camera start, tells an open editor it is hidden,
     * and lets the screen turn off again.
     */
    public final void onScreenPaused() {
        L.verbose("pause");
        if (this.cameraView != null) {
            this.cameraView.onPause();
        }
        this.stopCameraPreview();
        if (isEditorMode()) {
            editorView.onHideEditor();
        }
        CameraWindowUtils.setKeepScreenOn((Activity) this.getContext(), false);
    }

    /**
     * Disposes every subscription added through addDisposable; with RxJava's CompositeDisposable,
     * anything added after this is disposed at once.
     */
    protected final void onScreenDestroyed() {
        L.verbose("destroy");
        this.destroyed = true;
        this.disposables.dispose();

        MaskManager.getInstance();
        if (MaskManager.isSupported()) {
            MaskManager.getInstance().cancelLoad();
        }
    }

    //region Screen events
    public final boolean handleKeyEvent(@NonNull final KeyEvent keyEvent) {
        final int action = keyEvent.getAction();
        final int keyCode = keyEvent.getKeyCode();
        if (this.isCameraMode() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            if (!this.touchHandler.longPressed && action != this.lastKeyAction) {
                final long elapsedRealtime = SystemClock.elapsedRealtime();
                // Any pending long press is cancelled on every accepted key event, so only the
                // latest key down can start recording.
                this.removeFromUi(this.longPressRunnable);
                if (action == KeyEvent.ACTION_DOWN) {
                    if (!this.isRecording()) {
                        this.postOnUiDelayed(this.longPressRunnable, 200);
                    }
                } else if (action == KeyEvent.ACTION_UP) {
                    if (elapsedRealtime - this.lastKeyDownTime < 200 && !this.isRecording()) {
                        this.takePhoto();
                    } else {
                        this.stopRecordingIfActive();
                    }
                }
                this.lastKeyAction = action;
                this.lastKeyDownTime = elapsedRealtime;
            }
            return true;
        }
        // Outside the volume-key case, a menu key release is consumed; any other key goes to the
        // normal view dispatch.
        return StoriesUtils.isMenuKeyRelease(keyEvent) || super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Back is handled in priority order: the editor's own back handling, then closing the masks
     * panel, then stopping a recording, and only then tracking and finishing. It always returns
     * true.
     */
    public final boolean handleBack() {
        if (isEditorMode() && editorView.onBackPressed()) {
            return true;
        }

        if (this.controlsEnabled && isCameraMode() && isMasksPanelVisible())
            hideMasksPanel(true);
        else if (this.isCameraMode() && isRecording())
            stopRecordingIfActive();
        else {
            if (actionState.isCloseClicked())
                trackCameraScreen("go_back_icon");
            else
                trackCameraScreen("go_back_button");
            finish(true);
        }

        // Cleared on every back so a later hardware back is not reported as the close icon.
        actionState.resetCloseClicked();

        return true;
    }

    /**
     * The permission helper sees every request code first, even cancelled ones, so returning from
     * system settings is always noticed. Request 1 is the gallery picker, 2 the share screen, 3
     * the settings screen.
     */
    protected final void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        permissionHelper.onSettingsResult(requestCode);

        if (resultCode != Activity.RESULT_OK)
            return;
        // Only the first picked file is used; a missing bundle, empty file list or empty flag
        // array ends here without opening anything.
        if (requestCode == 1 && isCameraMode()) {
            final Bundle bundleExtra = data.getBundleExtra("result_attachments");
            if (bundleExtra == null) {
                return;
            }
            final ArrayList<Uri> parcelableArrayList = bundleExtra.getParcelableArrayList("result_files");
            final boolean[] booleanArray = bundleExtra.getBooleanArray("result_video_flags");
            if (parcelableArrayList == null || parcelableArrayList.size() == 0 || booleanArray == null || booleanArray.length == 0) {
                return;
            }
            // A video flag opens the video editor with false for both flags, while a recorded clip
            // passes the front-camera flag and true.
            if (booleanArray[0]) {
                openVideoEditor(true, false, new File(parcelableArrayList.get(0).getPath()), false);
                trackCameraScreen("gallery_video");
                return;
            }
            final Uri imageUri = parcelableArrayList.get(0);
            openEditor(true, new PhotoStoryEditorView(this.getContext(), this, this.buildUploadParams(), imageUri, storyMode));

            trackCameraScreen("gallery_photo");
        } else if (requestCode == 2) {
            // editorView is dropped without closeEditor, because the screen is finishing; the
            // pending closeEditor end listener then returns early on the null editor.
            this.editorView = null;
            this.finish(false);
        } else if (requestCode == 3) {
            this.finish(false);
        }
    }

    /**
     * Idle is cleared on a shutter touch down and set again 1000 ms later, on resume and when the
     * editor finishes closing.
     */
    public final void markIdle() {
        this.idle = true;
    }

    public final boolean isIdle() {
        return this.idle;
    }
    //endregion

    public void setPublishFromId(int publishFromId) {
        this.publishFromId = publishFromId;
    }

    // region Universal disable/enable
    private void animateControls(boolean enable, boolean show, boolean toEditor) {
        this.controlsEnabled = enable;
        this.shutterButton.setEnabled(enable || show);

        this.closeButton.setEnabled(enable || show);

        this.settingsButton.setEnabled(enable);

        this.flashButton.setEnabled(enable);
        this.flashButton.setClickable(enable);

        this.switchCameraButton.setEnabled(enable);
        this.switchCameraButton.setClickable(enable);

        this.galleryThumbnail.setEnabled(enable);
        this.galleryThumbnail.setClickable(enable);

        if (isEditorMode())
            this.editorView.onControlsStateChanged(show, toEditor);

        setCameraButtonEnabled(true);
    }

    private void setCameraButtonEnabled(boolean param) {
        if (this.touchHandler != null) this.touchHandler.setTouchEnabled(param);
    }

    /**
     * Enables all camera controls and turns editor touch off if an editor exists.
     */
    private void resetControls() {
        this.animateControls(true, false, false);
        if (isEditorMode())
            editorView.setEditorTouch(false);
    }
    //endregion

    //region Lifecycle

    private StoryUploadParams buildUploadParams() {
        final StoryUploadParams params = new StoryUploadParams();
        if (this.lastLocation != null) {
            params.setLocation(this.lastLocation);
        }
        if (this.masksAdapter.getSelectedMask() != null) {
            params.setCaption(this.masksAdapter.getSelectedMask().getId());
            params.setFlagged(this.masksAdapter.getSelectedMask().isFlagged());
        }
        if (this.parentStory != null) {
            params.setEntry(this.parentStory);
        }
        if (this.cameraView != null) {
            if (this.cameraView.getCurrentMode() == CameraObject.CameraMode.BACK) {
                params.setCameraType(StoryUploadParams.CameraType.BACK);
            } else {
                params.setCameraType(StoryUploadParams.CameraType.FRONT);
            }
        }
        if (this.editorView != null) {
            params.setStatContainer(new StoryStatContainer(this.editorView.getTextStickerStats()));
        }
        return params;
    }

    /**
     * Flash is offered only when the hardware supports it, the adapter exists and no mask is
     * selected; GONE removes it from layout.
     */
    private void updateFlashButton() {
        this.flashAvailable = (CameraHolder.getInstance().isFlashSupported() && this.masksAdapter != null && this.masksAdapter.getSelectedMask() == null);

        if (this.flashAvailable)
            this.flashButton.setVisibility(View.VISIBLE);
        else
            this.flashButton.setVisibility(View.GONE);
    }

    /**
     * Shows the cached albums at once and then refreshes from a fresh album load; outside camera
     * mode it does nothing.
     */
    private void reloadGalleryThumbnail() {
        if (!isCameraMode())
            return;
        this.updateGalleryThumbnail(MediaStorage.getImageAlbums(), false);

        MediaStorage.loadAlbums(111, AlbumQueries.forMediaType(111), 0,
                new MediaStorage.AlbumsCallback() {
                    @Override
                    public final void onAlbumsLoaded(final ArrayList<MediaAlbum> arrayList) {
                        StoryCreateView.this.updateGalleryThumbnail(arrayList, true);
                    }
                });
    }

    /**
     * b is true only for the fresh load. An empty cached pass hides the thumbnail but keeps
     * galleryEntry; only a fresh load that finds no albums with entries clears it.
     */
    private void updateGalleryThumbnail(final ArrayList<MediaAlbum> list, final boolean b) {
        final ArrayList<MediaAlbum> filterAlbumsWithEntries = StoriesUtils.filterAlbumsWithEntries(list);
        if (filterAlbumsWithEntries.size() > 0 && filterAlbumsWithEntries.get(0) != null && filterAlbumsWithEntries.get(0).getCover() != null) {
            this.galleryEntry = filterAlbumsWithEntries.get(0).getCover();
            this.galleryThumbnail.load(this.galleryEntry.uri, ImageSize.VERY_SMALL);
            this.galleryThumbnail.setVisibility(VISIBLE);
            this.cameraRollView.setVisibility(VISIBLE);
        } else {
            this.galleryThumbnail.setVisibility(View.INVISIBLE);
            this.cameraRollView.setVisibility(View.INVISIBLE);
            if (b) {
                this.galleryEntry = null;
            }
        }
    }
    //endregion

    //region Masks

    @Override
    public final void onMaskSelected(final int emptyId, Mask mask) {
        MaskManager.getInstance();
        if (!MaskManager.isSupported())
            return;

        final MaskManager manager = MaskManager.getInstance();

        // Also matches a null request with no selection, so the session gets onMaskCleared and
        // mask stays null.
        if (mask == this.masksAdapter.getSelectedMask() || (mask != null && mask.equals(this.masksAdapter.getSelectedMask()))) {
            this.maskSession.onMaskCleared();
            mask = null;
        }
        if (mask != null && mask.isNew()) {
            MaskManager.getInstance().clearNewBadge(mask)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public final void accept(Object obj) throws Exception {
                            StoryCreateView.this.loadNewMasksBadge();
                            StoryCreateView.this.reloadMasks();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public final void accept(Throwable th) throws Exception {
                        }
                    });
        }
        if (mask != null && mask.hasInfoDialog()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            if (mask.getInfo().hasTitle()) {
                builder.setTitle(mask.getInfo().getTitle());
            }
            builder.setMessage(mask.getInfo().getMessage());
            if (mask.getInfo().hasLink()) {
                final String link = mask.getInfo().getLink();
                builder.setPositiveButton(this.getContext().getString(R.string.masks_more_info).toUpperCase(), new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        new WebViewFragment.WebViewBuilder(link).show(StoryCreateView.this.getContext());
                    }
                });
                builder.setNegativeButton(this.getContext().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        dialogInterface.dismiss();
                    }
                });
            } else {
                builder.setPositiveButton(this.getContext().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        dialogInterface.dismiss();
                    }
                });
            }
            builder.show();
            return;
        }
        // When the permission request returns false this returns at once, and when location
        // services are off it shows the system dialog instead of applying.
        if (mask != null && mask.needsLocation() && !manager.isCompatible(mask)) {
            if (!PermissionHelper.INSTANCE.requestLocationPermissions((Activity) this.getContext(), PermissionHelper.INSTANCE.getLocationPermissions(), R.string.permissions_location, R.string.permissions_location)) {
                return;
            } else {
                if (!LocationRx.isLocationEnabled(this.getContext())) {
                    LocationRx.showLocationDisabledDialog(this.getContext());
                    return;
                } else {
                    // The dialog is cancelable, and the filter below drops the location if it is
                    // no longer showing, so cancelling it abandons the mask.
                    final ProgressDialog progressDialog = ProgressDialog.show(this.getContext(), this.getContext().getString(R.string.mask_need_geo_location_info_title), null, true, true);
                    final Mask targetMask = mask;
                    this.addDisposable(LocationRx.getLastKnownLocationRx(this.getContext()).filter(new Predicate<Object>() {
                        @Override
                        public final boolean test(Object obj) throws Exception {
                            return progressDialog != null && progressDialog.isShowing();
                        }
                    }).subscribe(new Consumer<Location>() {
                        @Override
                        public final void accept(final Location location) throws Exception {
                            // When the location lies inside the mask's geo zone, every catalog
                            // mask near that location is unlocked and this mask is applied;
                            // otherwise a wrong-location message is shown. The dialog is dismissed
                            // in both cases and on error.
                            if (location != null && targetMask.getGeoZone() != null && targetMask.getGeoZone().isNear(location)) {
                                manager.addPending(targetMask);
                                StoryCreateView.this.unlockMasksForLocation(location);
                                StoryCreateView.this.applyMask(emptyId, targetMask);
                            } else {
                                new AlertDialog.Builder(StoryCreateView.this.getContext()).setMessage(R.string.mask_wrong_location).setPositiveButton(StoryCreateView.this.getContext().getString(R.string.ok).toUpperCase(), null).show();
                            }
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public final void accept(Throwable th) throws Exception {
                            ToastUtils.showToast(R.string.error);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }));
                    return;
                }
            }
        }
        this.applyMask(emptyId, mask);
    }

    /**
     * Resets the session, cancels a running download while the old mask is still selected (so the
     * cancel is reported for that mask), schedules the author overlay to hide, hides the action
     * text and records the new selection. A mask is then downloaded, or made ready if already
     * stored, and given to the camera; null clears the camera's mask.
     */
    private void applyMask(final int i, final Mask mask) {
        this.maskSession.onMaskCleared();

        if (this.maskDownloadDisposable != null) {
            maskSession.onDownloadCancelled(masksAdapter.getSelectedMask());
            this.maskDownloadDisposable.dispose();
            this.maskDownloadDisposable = null;
        }

        this.hideMaskAuthorDelayed(500L);
        this.hideMaskAction(true);
        setSelectedMask(mask);
        if (mask != null) {
            // Resets the progress ring to 0.01 without animation before any download progress
            // arrives.
            this.maskLoadProgress.setProgressNoAnim(0.01f);
            final boolean needsDownload = MaskManager.getInstance().needsDownload(mask);
            // Progress and author overlays appear only when the mask still has to be downloaded; a
            // mask without an author clears the avatar, name and click handler.
            if (needsDownload) {
                this.hideMaskAction(false);
                this.messageHandler.removeMessages(MSG_HIDE_PROGRESS);
                this.maskProgressAnimator.fadeIn();
                if (mask != null && mask.hasAuthor()) {
                    this.maskAuthorAvatar.load(mask.getAuthorPhotoUrl());
                    this.maskAuthorName.setText(this.getContext().getString(R.string.masks_author, new Object[]{mask.getAuthorName()}));
                    this.maskAuthorView.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(final View view) {
                            new BaseProfileFragment.ProfileArgs(mask.getAuthorId()).open(StoryCreateView.this.getContext());
                        }
                    });
                    this.hideMaskAction(false);
                    this.messageHandler.removeMessages(MSG_HIDE_AUTHOR);
                    this.maskAuthorAnimator.fadeIn();
                } else {
                    this.maskAuthorAvatar.setController(null);
                    this.maskAuthorName.setText("");
                    this.maskAuthorView.setOnClickListener(null);
                }
            }
            final long elapsedRealtime = SystemClock.elapsedRealtime();
            this.maskDownloadDisposable = this.addDisposable(MaskManager.getInstance().downloadMask(mask)
                    .doFinally(new Action() {
                        @Override
                        public final void run() throws Exception {
                            StoryCreateView.this.maskDownloadDisposable = null;
                            StoryCreateView.this.hideMaskProgress();
                            StoryCreateView.this.hideMaskAuthorDelayed(0L);
                        }
                    })
                    .subscribe(new Consumer<RxFileDownloader.Result>() {
                        @Override
                        public final void accept(final RxFileDownloader.Result result) throws Exception {
                            // Results before completion only update the ring and cancel a pending
                            // author hide.
                            if (result.isComplete()) {
                                StoryCreateView.this.maskSession.onDownloaded(mask);
                                // A freshly downloaded mask reloads the catalog; an already stored
                                // one only refreshes its details, which reloads only when its sort
                                // order rose.
                                if (needsDownload) {
                                    StoryCreateView.this.reloadMasks();
                                } else {
                                    StoryCreateView.this.refreshMaskDetails(mask);
                                }
                                // n2 is what remains of a 2000 ms window since the download
                                // started, and is used only when a download was needed. Example:
                                // 700 ms elapsed gives n2 = 1300, so action text is scheduled 1900
                                // ms later; a stored mask gives n2 = 0 and action text after 600
                                // ms.
                                final long n = SystemClock.elapsedRealtime() - elapsedRealtime;
                                long n2 = 0L;
                                StoryCreateView.this.notifyMasksChanged();
                                StoryCreateView.this.hideMaskProgress();
                                if (needsDownload) {
                                    if (n < 2000L) {
                                        n2 = 2000L - n;
                                    }
                                    StoryCreateView.this.hideMaskAuthorDelayed(n2);
                                }
                                if (mask.hasActionText()) {
                                    StoryCreateView.this.showMaskAction(mask, n2 + 600L);
                                }
                                // Without a camera view the mask stays selected in the adapter but
                                // is not applied to the camera.
                                if (StoryCreateView.this.cameraView != null) {
                                    StoryCreateView.this.maskSession.onMaskApplied(i, mask.getId());
                                    StoryCreateView.this.cameraView.setMaskFile(result.file.getName());
                                }
                                StoryCreateView.this.maskDownloadDisposable = null;
                            } else {
                                StoryCreateView.this.maskLoadProgress.setProgress(result.progress);
                                StoryCreateView.this.messageHandler.removeMessages(StoryCreateView.this.MSG_HIDE_AUTHOR);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public final void accept(Throwable th) throws Exception {
                            StoryCreateView.this.maskSession.onDownloadFailed(mask);
                            StoryCreateView.this.onMaskDownloadFailed();
                        }
                    }));
        } else {
            this.hideMaskAuthorDelayed(0L);
            if (this.cameraView != null) {
                this.cameraView.setMaskFile((String) null);
            }
        }
    }

    /**
     * Called after each catalog load and by the adapter listener; the flash depends on whether a
     * mask is selected.
     */
    @Override
    public final void onMaskChanged() {
        this.updateFlashButton();
    }


    /**
     * Shows the count of new masks from the server; on error the badge is hidden.
     */
    private void loadNewMasksBadge() {
        addDisposable(new MasksHasNewRequest()
                .toObservable().subscribe(
                        new Consumer<Integer>() {
                            @Override
                            public final void accept(Integer num) throws Exception {
                                setNewMasksBadge(num);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public final void accept(Throwable th) throws Exception {
                                newMasksBadge.setVisibility(View.GONE);
                            }
                        }));
    }

    /**
     * Only a positive count shows the badge; zero or a negative count hides it.
     */
    private void setNewMasksBadge(int count) {
        if (count > 0) {
            this.newMasksBadge.setText(StoriesUtils.formatCount(count));
            this.newMasksBadge.setVisibility(VISIBLE);
            return;
        }
        this.newMasksBadge.setVisibility(View.GONE);
    }

    /**
     * Queues an immediate hide unless one is already queued, so repeated calls do not stack
     * messages.
     */
    final void hideMaskProgress() {
        if (!this.messageHandler.hasMessages(MSG_HIDE_PROGRESS)) {
            this.messageHandler.sendMessage(Message.obtain(this.messageHandler, MSG_HIDE_PROGRESS));
        }
    }

    /**
     * Replaces any pending author hide with one after delay ms; 0 hides it on the next main-loop
     * pass.
     */
    private void hideMaskAuthorDelayed(long delay) {
        this.messageHandler.removeMessages(MSG_HIDE_AUTHOR);
        this.messageHandler.sendMessageDelayed(Message.obtain(this.messageHandler, MSG_HIDE_AUTHOR), delay);
    }

    /**
     * Cancels the scheduled show and hide and any running fade; the non-animated path hides the
     * text at once with alpha 0.
     */
    private void hideMaskAction(final boolean animated) {
        this.messageHandler.removeMessages(MSG_SHOW_ACTION);
        this.messageHandler.removeMessages(MSG_HIDE_ACTION);
        this.maskActionAnimator.cancelAnimations();
        if (animated) {
            this.maskActionAnimator.fadeOut(true);
        } else {
            this.maskActionText.setVisibility(View.GONE);
            this.maskActionText.setAlpha(0.0f);
        }
    }

    /**
     * Switches the icon to the on state; without animation the panel is shown directly.
     */
    private void showMasksPanel(final boolean animated) {
        this.maskPanelSwitch.setImageResource(R.drawable.ic_mask_on_48);
        if (animated) {
            this.masksPanelAnimator.fadeIn();
        } else {
            this.masksView.setVisibility(VISIBLE);
            AnimationUtils2.showViews(this.masksView);
        }
    }

    /**
     * Switches the icon to the off state; the catalog is reloaded after the fade ends, or at once
     * without animation.
     */
    private void hideMasksPanel(final boolean animated) {
        this.maskPanelSwitch.setImageResource(R.drawable.ic_mask_off_48);
        if (animated) {
            this.masksPanelAnimator.fadeOutThen(true, new Runnable() {
                @Override
                public final void run() {
                    StoryCreateView.this.reloadMasks();
                }
            });
            return;
        }
        this.masksView.setVisibility(View.GONE);
        this.reloadMasks();
    }

    /**
     * Full adapter refresh, which the observer turns into masksView.refresh.
     */
    public final void notifyMasksChanged() {
        this.masksAdapter.notifyDataSetChanged();
    }

    /**
     * No details observable means nothing to refresh; otherwise the catalog reloads only when the
     * updated sort order is higher than the current one.
     */
    public final void refreshMaskDetails(final Mask mask) {
        final io.reactivex.Observable<Mask> maskDetails = MaskManager.getInstance().getMaskDetails(mask);
        if (maskDetails != null) {
            addDisposable(maskDetails.subscribe(new Consumer<Mask>() {
                @Override
                public final void accept(Mask updated) throws Exception {
                    if (updated.getSortOrder() > mask.getSortOrder()) {
                        StoryCreateView.this.reloadMasks();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public final void accept(Throwable th) throws Exception {
                }
            }));
        }
    }

    /**
     * Goes back through the paginator, so the result arrives in onNewData like the first load.
     */
    public final void reloadMasks() {
        this.paginator.reload();
    }

    final void setSelectedMask(Mask mask) {
        this.masksAdapter.setSelectedMask(mask);
    }

    /**
     * False before masksView is assigned, and for INVISIBLE as well as GONE.
     */
    final boolean isMasksPanelVisible() {
        return this.masksView != null && this.masksView.getVisibility() == VISIBLE;
    }
    //endregion

    //region Permissions

    @Override
    public final void onPermissionsGranted(final int n, final List<String> list) {
        this.permissionHelper.onPermissionsGranted(n, list);
    }

    @Override
    public final void onPermissionsDenied(final int n, final List<String> list) {
        this.permissionHelper.onPermissionsDenied(n, list);
    }

    @Override
    public void onRequestPermissionsResult(final int n, @NonNull final String[] array, @NonNull final int[] array2) {
        this.permissionHelper.onRequestPermissionsResult(n, array, array2);
    }
    //endregion

    public final boolean isRecording() {
        return this.cameraView != null && this.cameraView.isRecording();
    }

    /**
     * Throttled and camera-mode only. It remembers the panel state, fades controls into the
     * recording look and starts the camera only when the shutter's recording animation ends, so
     * the clip starts after the shutter has changed shape.
     */
    private void startVideoRecording() {
        if (!this.clickThrottle.isPending() && this.isCameraMode()) {
            this.clickThrottle.schedule();
            this.maskPanelWasVisible = isMasksPanelVisible();
            this.animateRecordingState(true, true);
            this.shutterButton.animateToRecording(true).addListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(final Animator animator) {
                    StoryCreateView.this.startCameraRecording();
                }
            });
        }
    }

    private void startCameraRecording() {
        if (this.cameraView != null) {
            this.cameraView.startRecording();
        }
    }

    /**
     * Stops only when a camera view exists and is recording.
     */
    private void stopRecordingIfActive() {
        if (this.cameraView != null && this.cameraView.isRecording()) {
            stopVideoRecording();
        }
    }

    /**
     * Reloads the catalog, cancels any running download, hides the overlays and fetches the mask
     * by id. The first mask in the response is added as pending and selected under the mask
     * section id; an empty response throws inside map and ends in onMaskDownloadFailed.
     */
    private void loadMaskFromDeepLink(final String maskId) {
        MaskManager.getInstance();
        if (MaskManager.isSupported()) {
            this.reloadMasks();
            if (this.maskDownloadDisposable != null) {
                this.maskDownloadDisposable.dispose();
                this.maskDownloadDisposable = null;
            }
            this.hideMaskAuthorDelayed(100L);
            this.hideMaskProgress();
            addDisposable(new MasksGetByIdRequest(maskId)
                    .toObservable()
                    .map(new Function<MaskListResponse, Mask>() {
                        @Override
                        public final Mask apply(MaskListResponse response) throws Exception {
                            return response.masks.get(0);
                        }
                    })
                    .subscribe(new Consumer<Mask>() {
                        @Override
                        public final void accept(final Mask mask) throws Exception {
                            MaskManager.getInstance().addPending(mask);
                            notifyMasksChanged();
                            onMaskSelected(MaskSection.getSectionId(), mask);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public final void accept(final Throwable t) throws Exception {
                            onMaskDownloadFailed();
                        }
                    }));
        }
    }

    /**
     * Removes any queued start first, so at most one is pending. An existing camera view just
     * restarts its preview; otherwise the camera view is built after cameraStartDelayMs.
     */
    private void restartCameraPreview() {
        this.removeFromUi(this.startCameraRunnable);
        if (this.cameraView != null) {
            this.cameraView.startPreview();
        } else {
            this.postOnUiDelayed(this.startCameraRunnable, this.cameraStartDelayMs);
        }
    }

    /**
     * Ignored while recording, in editor mode or inside the throttle window; the flash button is
     * recomputed because flash support can differ between cameras.
     */
    private void switchCamera() {
        if (isRecording()) {
            return;
        }
        if (this.clickThrottle.isPending() || !this.isCameraMode()) {
            return;
        }
        this.clickThrottle.schedule();
        if (this.cameraView != null) {
            this.cameraView.switchCamera();
            this.updateFlashButton();
        }
    }

    /**
     * Creates and wires the camera view on the main thread, unless the screen was destroyed. Each
     * run creates a new view, so it is queued only through restartCameraPreview when cameraView is
     * null.
     */
    private final Runnable startCameraRunnable = new Runnable() {
        public final void run() {
            if (StoryCreateView.this.destroyed) {
                return;
            }

            StoryCreateView.this.cameraView = new CameraView(StoryCreateView.this.getContext());
            StoryCreateView.this.cameraView.setOnDoubleClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Double-clicking the preview switches camera only while no mask is selected.
                    if (masksAdapter == null || masksAdapter.getSelectedMask() == null)
                        switchCamera();
                }
            });
            StoryCreateView.this.cameraView.setExternalTouchListener(StoryCreateView.this.touchListener);
            StoryCreateView.this.cameraView.setOnCameraResultListener(StoryCreateView.this);
            StoryCreateView.this.cameraView.setOnPhotoCaptureStartedListener(StoryCreateView.this);

            // Caps clips at 15000 ms; onSingleTapUp lowers this to 1000 ms for loop recording.
            StoryCreateView.this.cameraView.setMaxRecordingLengthMs(15000);

            StoryCreateView.this.cameraView.setRecordingCallback(new CameraObject.CameraListener() {
                // Set when the length limit message arrives; afterwards progress values below 1
                // are ignored so the red ring stays full until recording stops.
                private boolean limitReached = false;

                @Override
                public final void onStarted() {
                    this.limitReached = false;
                    shutterButton.setRedProgress(0);
                }

                @Override
                public final void onProgress(long elapsed, long total) {
                    // Fraction of the limit recorded, for example 7500 ms of 15000 ms gives 0.5.
                    float progress = (float) elapsed / total;
                    if (this.limitReached && progress < 1)
                        return;

                    shutterButton.setRedProgress(progress);
                }

                // Restores controls with animation, resets the shutter and reopens the masks panel
                // if it was open before recording.
                @Override
                public final void onStopped() {
                    limitReached = false;

                    shutterButton.setRedProgress(0);

                    animateRecordingState(true, false);
                    shutterButton.resetState(true);

                    restoreMaskPanel();
                }

                @Override
                public final void onFileReady(final File file) {
                    // A null file is ignored, so no editor opens.
                    if (file != null)
                        onVideoRecorded(file, cameraView.isFrontCamera());
                }

                @Override
                public final void onInfo(int messageId, final int extraData) {
                    // Message 800 marks the limit as reached, posts a full progress value (the
                    // camera's max length, or extraData if the camera view is gone) and stops
                    // recording. -1001 and -1004 restart the recorder, -1003 delivers the output
                    // file, and -1000 starts a pending recording.
                    if (messageId == 800) {
                        limitReached = true;

                        postOnUi(new Runnable() {
                            @Override
                            public final void run() {
                                long duration;
                                if (cameraView != null)
                                    duration = cameraView.getMaxRecordingLengthMs();
                                else
                                    duration = extraData;
                                onProgress(duration, duration);
                            }
                        });
                        stopVideoRecording();
                    } else if (messageId == -1001 || messageId == -1004) {
                        if (cameraView != null) {
                            cameraView.restartRecorder();
                        }
                    } else if (messageId == -1002) {
                        ToastUtils.showToast("processing start");
                    } else if (messageId == -1003) {
                        ToastUtils.showToast("processing end!");
                        if (cameraView != null) {
                            onFileReady(cameraView.getOutputFile());
                        }
                    } else if (messageId == -1000 && cameraView != null && cameraView.isRecordPending()) {
                        cameraView.startRecording();
                    }
                }

                @Override
                public final void onError(int messageId, int extraData) {
                    // An extraData of 2 closes the whole screen; every error is logged.
                    if (extraData == 2) {
                        finish(true);
                    } else if (messageId == -1003) {
                        ToastUtils.showToast("processing failed!");
                    }
                    Log.e(LOG_TAG, "onError what=" + messageId + ", extra=" + extraData);
                }
            });

            if (StoryCreateView.this.autoStartRecord) {
                StoryCreateView.this.cameraView.enableAutoRecording();
                StoryCreateView.this.autoStartRecord = false;
            }

            StoryCreateView.this.cameraContainer.addView(StoryCreateView.this.cameraView);

            // Recomputes the flash button 300 ms after the camera view is added.
            postOnUiDelayed(new Runnable() {
                @Override
                public final void run() {
                    updateFlashButton();
                }
            }, 300);
        }
    };

    /**
     * Opens the video editor 100 ms later, animated, with the front-camera flag and the final flag
     * set to true.
     */
    private void onVideoRecorded(final File file, final boolean frontCamera) {
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                openVideoEditor(true, frontCamera, file, true);
            }
        }, 100);
    }

    /**
     * Also cancels a pending camera start, so pausing before the camera is built leaves it
     * unbuilt.
     */
    private void stopCameraPreview() {
        this.removeFromUi(this.startCameraRunnable);
        if (this.cameraView != null) {
            this.cameraView.stopPreview();
        }
    }

    @Override
    public final void onFrameReady(@Nullable final Bitmap bitmap, @Nullable final byte[] array) {
        this.captureInProgress = false;

        if (bitmap != null) {
            this.maskPanelWasVisible = isMasksPanelVisible();

            if (this.editorView instanceof PhotoStoryEditorView)
                ((PhotoStoryEditorView) this.editorView).setPhotoBitmap(bitmap);

            if (!this.animatingToEditor && !this.captureInProgress)
                this.stopCameraPreview();
        } else {
            L.e("Camera returned null imageBitmap");
            this.closeEditor(null);
            ToastUtils.showToast(R.string.error);
        }
    }

    private void stopVideoRecording() {
        if (this.cameraView != null) {
            this.cameraView.stopRecording();
        }
    }

    /**
     * Throttled and camera-mode only; captureInProgress is set only when a camera view exists to
     * take the picture.
     */
    private void takePhoto() {
        if (!this.clickThrottle.isPending() && this.isCameraMode()) {
            this.clickThrottle.schedule();
            if (this.cameraView != null) {
                this.cameraView.takePicture();
                this.captureInProgress = true;
            }
        }
    }

    /**
     * The animated path always fades out the masks panel, author and action overlays, then fades
     * controls to 0 (parent story to 0.48) when recording or back to 1 otherwise, in 195 ms. The
     * immediate path also sets the panel and overlay alphas directly.
     */
    private void animateRecordingState(boolean animated, boolean recording) {
        if (animated) {
            this.masksPanelAnimator.fadeOut(true);
            this.maskAuthorAnimator.fadeOut(true);
            this.maskActionAnimator.fadeOut(true);
            AnimatorSet set = new AnimatorSet();
            if (recording) {
                this.shutterButton.setRedProgress(0.0f);
                AnimatorSet fadeOut = new AnimatorSet();
                fadeOut.playTogether(new Animator[]{
                        ObjectAnimator.ofFloat(this.parentStoryView, View.ALPHA, new float[]{0.48f}).setDuration(195),
                        ObjectAnimator.ofFloat(this.closeButton, View.ALPHA, new float[]{0.0f}).setDuration(195),
                        ObjectAnimator.ofFloat(this.flashButton, View.ALPHA, new float[]{0.0f}).setDuration(195),
                        ObjectAnimator.ofFloat(this.settingsButton, View.ALPHA, new float[]{0.0f}).setDuration(195),
                        ObjectAnimator.ofFloat(this.galleryThumbnailContainer, View.ALPHA, new float[]{0.0f}).setDuration(195),
                        ObjectAnimator.ofFloat(this.switchCameraButton, View.ALPHA, new float[]{0.0f}).setDuration(195),
                        ObjectAnimator.ofFloat(this.maskButtonContainer, View.ALPHA, new float[]{0.0f}).setDuration(195),
                        ObjectAnimator.ofFloat(this.replyTextView, View.ALPHA, new float[]{0.0f}).setDuration(195)
                });
                set.playSequentially(new Animator[]{fadeOut});
            } else {
                AnimatorSet fadeIn = new AnimatorSet();
                fadeIn.playTogether(new Animator[]{
                        ObjectAnimator.ofFloat(this.parentStoryView, View.ALPHA, new float[]{1.0f}).setDuration(195),
                        ObjectAnimator.ofFloat(this.closeButton, View.ALPHA, new float[]{1.0f}).setDuration(195),
                        ObjectAnimator.ofFloat(this.flashButton, View.ALPHA, new float[]{1.0f}).setDuration(195),
                        ObjectAnimator.ofFloat(this.settingsButton, View.ALPHA, new float[]{1.0f}).setDuration(195),
                        ObjectAnimator.ofFloat(this.galleryThumbnailContainer, View.ALPHA, new float[]{1.0f}).setDuration(195),
                        ObjectAnimator.ofFloat(this.maskButtonContainer, View.ALPHA, new float[]{1.0f}).setDuration(195),
                        ObjectAnimator.ofFloat(this.switchCameraButton, View.ALPHA, new float[]{1.0f}).setDuration(195),
                        ObjectAnimator.ofFloat(this.replyTextView, View.ALPHA, new float[]{1.0f}).setDuration(195)
                });
                set.playSequentially(new Animator[]{fadeIn});
            }
            set.start();
            return;
        }
        if (recording) {
            this.masksView.setVisibility(View.GONE);
            this.parentStoryView.setAlpha(0.48f);
            this.closeButton.setAlpha(0.0f);
            this.flashButton.setAlpha(0.0f);
            this.settingsButton.setAlpha(0.0f);
            this.galleryThumbnailContainer.setAlpha(0.0f);
            this.masksView.setAlpha(0.0f);
            this.switchCameraButton.setAlpha(0.0f);
            this.maskButtonContainer.setAlpha(0.0f);
            this.maskAuthorView.setAlpha(0.0f);
            this.replyTextView.setAlpha(0.0f);
            return;
        }
        this.parentStoryView.setAlpha(1.0f);
        this.closeButton.setAlpha(1.0f);
        this.flashButton.setAlpha(1.0f);
        this.settingsButton.setAlpha(1.0f);
        this.galleryThumbnailContainer.setAlpha(1.0f);
        this.masksView.setAlpha(1.0f);
        this.switchCameraButton.setAlpha(1.0f);
        this.maskButtonContainer.setAlpha(1.0f);
        this.maskAuthorView.setAlpha(0.0f);
        this.maskActionText.setAlpha(0.0f);
        this.replyTextView.setAlpha(1.0f);
    }

    /**
     * Ignored while recording. Scrolls to the selected mask if it is in the list, shows the panel,
     * clears the camera mask when nothing is selected and downloads the mask model, preparing the
     * camera for masks once the download completes.
     */
    private void toggleMasksPanel() {
        if (isRecording())
            return;

        if (this.masksAdapter.getSelectedMask() != null) {
            final Mask mask = this.masksAdapter.getSelectedMask();
            final int b = this.masksAdapter.indexOf(mask);
            if (b >= 0) {
                this.masksView.getPagindatedView().getRecyclerView().scrollToPosition(b);
            }
        }

        showMasksPanel(true);

        if (this.cameraView != null && this.masksAdapter.getSelectedMask() == null) {
            this.cameraView.setMaskFile((String) null);
        }
        MaskManager.getInstance();
        if (MaskManager.isSupported()) {
            addDisposable(MaskManager.getInstance().loadModel()
                    .doOnNext(new Consumer<RxFileDownloader.Result>() {
                        @Override
                        public final void accept(final RxFileDownloader.Result result) throws Exception {
                            if (result.isComplete() && StoryCreateView.this.cameraView != null) {
                                StoryCreateView.this.cameraView.prepareForMask();
                            }
                        }
                    }).subscribe(new Consumer<RxFileDownloader.Result>() {
                        @Override
                        public final void accept(final RxFileDownloader.Result result) throws Exception {
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public final void accept(final Throwable t) throws Exception {
                        }
                    }));
        }
    }

    /**
     * Returns a copy of the catalog; the input list is not changed. When preselectedMaskId matches
     * a visible mask, that mask's original is inserted at index 0 under the default section. Only
     * the first match counts, and a null original adds nothing.
     */
    private ArrayList filterMasks(final ArrayList list) {
        final ArrayList list2 = new ArrayList(list);
        if (!TextUtils.isEmpty((CharSequence) this.preselectedMaskId)) {
            Mask original = null;
            for (final MasksListItem masksListItem : (ArrayList<MasksListItem>) list2) {
                if (masksListItem.getMask().getId().equals(this.preselectedMaskId) && !masksListItem.getMask().isHidden()) {
                    original = masksListItem.getMask().getOriginal();
                    break;
                }
            }
            if (original != null) {
                final int defaultId = MaskSection.getDefaultId();
                list2.add(0, new MasksListItem(original, new MaskSection(defaultId, (String) null, (String) null, false, 1)));
            }
        }
        return list2;
    }

    /**
     * Clears the selection and the camera mask, hides the overlays and refreshes the list. The
     * toast reports missing space when StorageUtils finds less than 32768 free, and a mask error
     * otherwise.
     */
    private void onMaskDownloadFailed() {
        this.maskDownloadDisposable = null;
        this.setSelectedMask(null);
        if (this.cameraView != null) {
            this.cameraView.setMaskFile((String) null);
        }
        this.hideMaskAuthorDelayed(0L);
        this.hideMaskProgress();

        this.masksAdapter.notifyDataSetChanged();

        ToastUtils.showToast(!StorageUtils.hasFreeSpace(32768L) ? R.string.music_player_download_error_out_of_space : R.string.masks_mask_error);
    }

    /**
     * Adds as pending every catalog mask that needs location, is not yet compatible and has a geo
     * zone near the given location.
     */
    private void unlockMasksForLocation(final Location location) {
        final MaskManager b = MaskManager.getInstance();
        for (final MasksListItem masksListItem : this.masksAdapter.getItems()) {
            final Mask mask = masksListItem.getMask();
            if (mask != null && mask.needsLocation() && !b.isCompatible(mask) && mask.getGeoZone() != null && mask.getGeoZone().isNear(location)) {
                b.addPending(mask);
            }
        }
    }

    /**
     * Schedules the action text to appear after n ms and hide 3000 ms after appearing, replacing
     * any earlier schedule.
     */
    private void showMaskAction(final Mask mask, final long n) {
        this.maskActionText.setText(mask.getActionText());
        this.messageHandler.removeMessages(MSG_SHOW_ACTION);
        this.messageHandler.removeMessages(MSG_HIDE_ACTION);
        this.messageHandler.sendMessageDelayed(Message.obtain(this.messageHandler, MSG_SHOW_ACTION), n);
        this.messageHandler.sendMessageDelayed(Message.obtain(this.messageHandler, MSG_HIDE_ACTION), n + 3000L);
    }

    /**
     * Reopens the panel only if it was open before and masks are supported; the flag is reset
     * either way.
     */
    private void restoreMaskPanel() {
        if (this.maskPanelWasVisible) {
            MaskManager.getInstance();
            if (MaskManager.isSupported()) {
                showMasksPanel(true);
            }
        }
        this.maskPanelWasVisible = false;
    }

    //region Shows/hides
    @Override
    public final AnimatorSet createShowAnimation() {
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(new Animator[]{ObjectAnimator.ofFloat(this.shutterButton, View.ALPHA, new float[]{1.0f}), ObjectAnimator.ofFloat(this.closeButton, View.ALPHA, new float[]{1.0f}), ObjectAnimator.ofFloat(this.parentStoryView, View.ALPHA, new float[]{1.0f}), ObjectAnimator.ofFloat(this.replyTextView, View.ALPHA, new float[]{1.0f})});
        set.addListener(new AnimatorListenerAdapter() {
            public final void onAnimationEnd(final Animator animator) {
                StoryCreateView.this.shutterButton.setEnabled(true);
                StoryCreateView.this.closeButton.setEnabled(true);
            }
        });
        set.setInterpolator(AnimationUtils2.decelerateInterpolator);
        set.setDuration(195L);
        return set;
    }

    @Override
    public final AnimatorSet createHideAnimation() {
        // Mirror of the show animation; buttons are disabled only once the fade-out ends.
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(new Animator[]{ObjectAnimator.ofFloat(this.shutterButton, View.ALPHA, new float[]{0.0f}), ObjectAnimator.ofFloat(this.closeButton, View.ALPHA, new float[]{0.0f}), ObjectAnimator.ofFloat(this.parentStoryView, View.ALPHA, new float[]{0.0f}), ObjectAnimator.ofFloat(this.replyTextView, View.ALPHA, new float[]{0.0f})});
        set.addListener(new AnimatorListenerAdapter() {
            public final void onAnimationEnd(final Animator animator) {
                StoryCreateView.this.shutterButton.setEnabled(false);
                StoryCreateView.this.closeButton.setEnabled(false);
            }
        });
        set.setInterpolator(AnimationUtils2.decelerateInterpolator);
        set.setDuration(195L);
        return set;
    }

    @Override
    public final AnimatorSet createShowPanelAnimator(final float n, final long n2, final TimeInterpolator interpolator) {
        this.shutterButton.setVisibility(VISIBLE);
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(new Animator[]{ObjectAnimator.ofFloat(this.shutterButton, View.TRANSLATION_Y, new float[]{this.shutterButton.getTranslationY() - n}), ObjectAnimator.ofFloat(this.closeButton, View.ALPHA, new float[]{1.0f}), ObjectAnimator.ofFloat(this.parentStoryView, View.ALPHA, new float[]{1.0f}), ObjectAnimator.ofFloat(this.replyTextView, View.ALPHA, new float[]{1.0f})});
        set.addListener(new AnimatorListenerAdapter() {
            public final void onAnimationEnd(final Animator animator) {
                StoryCreateView.this.shutterButton.setEnabled(true);
                StoryCreateView.this.closeButton.setEnabled(true);
            }
        });
        set.setInterpolator(interpolator);
        set.setDuration(112L);
        return set;
    }

    @Override
    public final AnimatorSet createHidePanelAnimator(final float n, final long n2, final TimeInterpolator interpolator) {
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(new Animator[]{ObjectAnimator.ofFloat(this.shutterButton, View.TRANSLATION_Y, new float[]{n + this.shutterButton.getTranslationY()}), ObjectAnimator.ofFloat(this.closeButton, View.ALPHA, new float[]{0.0f}), ObjectAnimator.ofFloat(this.parentStoryView, View.ALPHA, new float[]{0.0f}), ObjectAnimator.ofFloat(this.replyTextView, View.ALPHA, new float[]{0.0f})});
        set.addListener(new AnimatorListenerAdapter() {
            public final void onAnimationEnd(final Animator animator) {
                StoryCreateView.this.shutterButton.setVisibility(View.INVISIBLE);
                StoryCreateView.this.shutterButton.setEnabled(false);
                StoryCreateView.this.closeButton.setEnabled(false);
            }
        });
        set.setInterpolator(interpolator);
        set.setDuration(112L);
        return set;
    }
    //endregion

    //region Editors
    @Override
    public final void addTooltip(View view, FrameLayout.LayoutParams layoutParams) {
        this.addView(view, layoutParams);
    }

    /**
     * Opens the photo editor without an image; the captured frame reaches it later through
     * onFrameReady.
     */
    @Override
    public final void onComplete() {
        openEditor(true, new PhotoStoryEditorView(this.getContext(), this, this.buildUploadParams(), storyMode));
    }

    final void openVideoEditor(boolean animated, boolean z1, File file, boolean z2) {
        openEditor(animated, new VideoStoryEditorView(this.getContext(), this, this.buildUploadParams(), file, z1, z2, storyMode));
    }

    /**
     * isRestore is the animated flag its callers pass. editorView is set first so isEditorMode
     * holds for the calls below. The animated path disables controls, hides the panel, fades
     * camera buttons out and then plays the editor's show animator, while the shutter morphs at
     * the same time; the immediate path does the same with no animation. Fullscreen is always
     * turned on.
     */
    private void openEditor(boolean isRestore, BaseStoryEditorView editorView) {
        this.editorView = editorView;
        this.editorView.init(storyMode, draftText);

        this.previewContainer.setVisibility(VISIBLE);
        this.previewContainer.addView(editorView);

        this.maskSession.onEditorOpened();

        // Prefetches groups only when no publisher id was set.
        if (publishFromId == 0 && StoriesController.canPublishAsGroup())
            GroupsCache.INSTANCE.prefetch();

        if (isRestore) {
            animateControls(false, false, false);

            hideMasksPanel(true);

            maskAuthorAnimator.fadeOut(true);
            maskActionAnimator.fadeOut(true);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(new Animator[]{
                    AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(this.parentStoryView, View.ALPHA, new float[]{1.0f}).setDuration(195)),
                    AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(this.replyTextView, View.ALPHA, new float[]{1.0f}).setDuration(195)),
                    AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(this.closeButton, View.ALPHA, new float[]{0.0f}).setDuration(195)),
                    AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(this.flashButton, View.ALPHA, new float[]{0.0f}).setDuration(195)),
                    AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(this.settingsButton, View.ALPHA, new float[]{0.0f}).setDuration(195)),
                    AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(this.switchCameraButton, View.ALPHA, new float[]{0.0f}).setDuration(195)),
                    AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(this.galleryThumbnailContainer, View.ALPHA, new float[]{0.0f}).setDuration(195)),
                    AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(this.maskButtonContainer, View.ALPHA, new float[]{0.0f}).setDuration(195))
            });
            animatorSet.addListener(new AnimatorListenerAdapter() {
                public final void onAnimationEnd(final Animator animator) {
                    AnimationUtils2.hideViews(new View[]{settingsButton, flashButton, StoryCreateView.this.closeButton, switchCameraButton, galleryThumbnailContainer, maskButtonContainer});
                }
            });

            AnimatorSet animatorSet2 = new AnimatorSet();
            animatorSet2.playTogether(new Animator[]{this.editorView.createShowAnimator(animatorSet)});

            AnimatorSet animatorSet3 = new AnimatorSet();
            animatorSet3.playSequentially(new Animator[]{animatorSet, animatorSet2});
            animatorSet3.start();

            // When the shutter morph ends, shutter and close are re-enabled for the editor and the
            // preview stops unless a capture is still running; without a morph animator the
            // preview stops at once.
            AnimatorSet animatorSet4 = shutterButton.animateToEditor(storyMode != -1, true);
            if (animatorSet4 != null) {
                animatorSet4.addListener(new AnimatorListenerAdapter() {
                    public final void onAnimationEnd(final Animator animator) {
                        animatingToEditor = false;
                        animateControls(false, true, false);
                        if (!animatingToEditor && !captureInProgress)
                            stopCameraPreview();
                    }
                });
                this.animatingToEditor = true;
            } else {
                this.stopCameraPreview();
                animateControls(false, true, false);
            }
        } else {
            hideMasksPanel(false);

            editorView.showImmediately();
            editorView.setEditorTouch(true);

            this.parentStoryView.setAlpha(1.0f);
            this.replyTextView.setAlpha(1.0f);

            AnimationUtils2.hideViews(new View[]{settingsButton, flashButton, closeButton, switchCameraButton, galleryThumbnailContainer, maskButtonContainer, this.maskAuthorView, this.maskActionText});
            this.closeButton.setAlpha(1.0f);

            // isRestore is false in this branch, so this passes true only in share mode.
            this.shutterButton.animateToEditor(storyMode != -1 ? true : isRestore, true);

            this.stopCameraPreview();
        }

        if (this.getContext() instanceof Activity) {
            final Window window = ((Activity) this.getContext()).getWindow();
            if (window != null)
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Resets the stats guard so the next capture is logged, disables controls, reloads masks,
     * clears volume key state and reruns the permission flow to bring back the preview. The editor
     * hides first, then the camera buttons fade in; when all ends the runnable runs, the editor is
     * released and removed, and controls are enabled again.
     */
    private void closeEditor(final Runnable runnable) {
        this.actionState.resetLogged();

        this.editorView.setEditorTouch(false);

        this.animateControls(false, false, false);

        this.reloadMasks();

        this.lastKeyAction = -1;
        this.lastKeyDownTime = -1;

        this.permissionHelper.onGrantAccessClicked();
        this.maskSession.onEditorClosed();

        final AnimatorSet hide = this.editorView.createHideAnimator();
        // Buttons are shown again only where available: switch with several cameras, flash when
        // flashAvailable, mask button with mask support.
        hide.addListener(new AnimatorListenerAdapter() {
            public final void onAnimationEnd(final Animator animator) {
                AnimationUtils2.showViews(new View[]{StoryCreateView.this.closeButton, settingsButton});

                if (CameraHolder.getInstance().hasMultipleCameras())
                    AnimationUtils2.showViews(new View[]{switchCameraButton});
                else
                    AnimationUtils2.hideViews(new View[]{switchCameraButton});

                if (StoryCreateView.this.flashAvailable)
                    AnimationUtils2.showViews(new View[]{flashButton});
                else
                    AnimationUtils2.hideViews(new View[]{flashButton});

                if (isMasksSupported())
                    AnimationUtils2.showViews(new View[]{maskButtonContainer});
                else
                    AnimationUtils2.hideViews(new View[]{maskButtonContainer});

                AnimationUtils2.showViews(new View[]{galleryThumbnailContainer});

                restoreMaskPanel();
            }
        });

        final AnimatorSet set = new AnimatorSet();
        set.playTogether(new Animator[]{
                AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(this.closeButton, View.ALPHA, new float[]{1.0f}).setDuration(195)),
                AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(flashButton, View.ALPHA, new float[]{1.0f}).setDuration(195)),
                AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(settingsButton, View.ALPHA, new float[]{1.0f}).setDuration(195)),
                AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(switchCameraButton, View.ALPHA, new float[]{1.0f}).setDuration(195)),
                AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(galleryThumbnailContainer, View.ALPHA, new float[]{1.0f}).setDuration(195)),
                AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(maskButtonContainer, View.ALPHA, new float[]{1.0f}).setDuration(195))
        });

        final AnimatorSet set2 = new AnimatorSet();
        set2.playSequentially(new Animator[]{hide, set});
        set2.addListener(new AnimatorListenerAdapter() {
            public final void onAnimationStart(final Animator animator) {
                if (StoryCreateView.this.editorView != null) {
                    StoryCreateView.this.editorView.setAnimationInProcess(true);
                }
            }

            public final void onAnimationEnd(final Animator animator) {
                // If the editor was already cleared, the cleanup and the runnable are skipped.
                if (StoryCreateView.this.editorView == null) {
                    return;
                }
                StoryCreateView.this.editorView.setAnimationInProcess(false);
                if (runnable != null) {
                    runnable.run();
                }
                StoryCreateView.this.previewContainer.removeAllViews();
                StoryCreateView.this.previewContainer.setVisibility(VISIBLE);
                StoryCreateView.this.editorView.release();
                StoryCreateView.this.editorView = null;

                StoryCreateView.this.animateControls(true, false, false);
                StoryCreateView.this.reloadGalleryThumbnail();

                StoryCreateView.this.markIdle();
            }
        });
        set2.start();

        this.shutterButton.resetState(true);

        // Fullscreen is kept when hosted by CreateStoryActivity and cleared for any other
        // activity.
        if (this.getContext() instanceof Activity && !(this.getContext() instanceof CreateStoryActivity)) {
            final Window window = ((Activity) this.getContext()).getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Opens the share screen with request code 2; handleActivityResult finishes this screen when
     * it returns OK. A null file leaves out the image extra.
     */
    private void shareStory(File filePath, boolean isValamed) {
        Intent intent = new Intent(getContext(), ShareStoryActivity.class);
        if (filePath != null)
            intent.putExtra("image_file", filePath);
        intent.putExtra("story_upload_param", this.buildUploadParams());
        intent.putExtra("publish_from_id", this.publishFromId);
        intent.putExtra("instant", isValamed);
        ((Activity) this.getContext()).startActivityForResult(intent, 2);
    }

    //endregion

    //region Handler wrappers
    public final void postOnUi(final Runnable runnable) {
        this.handler.post(runnable);
    }

    public final void postOnUiDelayed(final Runnable runnable, final long n) {
        this.handler.postDelayed(runnable, n);
    }

    private void removeFromUi(final Runnable runnable) {
        this.handler.removeCallbacks(runnable);
    }
    //endregion

    //region BaseStoryEditorView.EditorHost
    @Override
    public final void clearDraft() {
        this.closeEditor(null);
    }

    @Override
    public final void setProcessing(boolean isValamed) {
        if (this.hasCallingActivity()) {
            final Activity activity = this.getActivity();
            final StoryUploadParams uploadParams = this.buildUploadParams();
            final Intent intent = new Intent();
            intent.putExtra("story", new PendingStoryAttachment(StoriesController.getEncoderParameters(), uploadParams));
            activity.setResult(-1, intent);
            this.finish(true);
        } else if (isPublishToParent()) {
            final StoryUploadParams uploadParams = this.buildUploadParams();
            final ArrayList<Integer> list = new ArrayList<>();
            list.add(this.parentStory.getOwner().getOwnerId());
            uploadParams.setUserIds(list);
            StoriesController.uploadVideoStory(StoriesController.getEncoderParameters(), uploadParams);
            this.finish(true);
        } else if (isShareMode()) {
            shareStory(null, true);
        } else {
            shareStory(null, isValamed);
        }
    }

    @Override
    public final void onFileSaved(final File path, boolean isValamed) {
        if (this.hasCallingActivity()) {
            final Activity activity = this.getActivity();
            final StoryUploadParams uploadParams = this.buildUploadParams();
            final Intent intent = new Intent();
            intent.putExtra("story", new PendingStoryAttachment(path, uploadParams));
            activity.setResult(-1, intent);
            this.finish(true);
        } else if (isPublishToParent()) {
            final StoryUploadParams uploadParams = this.buildUploadParams();
            final ArrayList<Integer> list = new ArrayList<>();
            list.add(this.parentStory.getOwner().getOwnerId());
            uploadParams.setUserIds(list);
            StoriesController.uploadPhotoStory(path, uploadParams);
            this.finish(true);
        } else if (isShareMode()) {
            shareStory(path, true);
        } else {
            shareStory(path, isValamed);
        }
    }

    private boolean hasCallingActivity() {
        return this.getActivity().getCallingActivity() != null;
    }

    private Activity getActivity() {
        return ContextUtils.findActivityOrNull(this.getContext());
    }
    //endregion

    private final class UsageTracker {
        private boolean settingsUsed;
        private boolean galleryUsed;
        private boolean masksUsed;
        private boolean logged;
        private boolean closeUsed;

        final void markSettingsUsed() {
            this.settingsUsed = true;
        }

        final boolean isSettingsUsed() {
            return this.settingsUsed;
        }

        final void markGalleryUsed() {
            this.galleryUsed = true;
        }

        final boolean isGalleryUsed() {
            return this.galleryUsed;
        }

        final void markMasksUsed() {
            this.masksUsed = true;
        }

        final boolean isMasksUsed() {
            return this.masksUsed;
        }

        final void markLogged() {
            this.logged = true;
        }

        final void resetLogged() {
            this.logged = false;
        }

        final boolean isLogged() {
            return this.logged;
        }

        final void markCloseClicked() {
            this.closeUsed = true;
        }

        final void resetCloseClicked() {
            this.closeUsed = false;
        }

        final boolean isCloseClicked() {
            return this.closeUsed;
        }
    }

    /**
     * Notified from finish when the screen closes.
     */
    public interface CloseListener {
        void onClose();
    }

    // camera touch
    private final class CameraTouchListener extends GestureDetector.SimpleOnGestureListener
            implements View.OnTouchListener {
        /**
         * Drag distance for one whole zoom unit (150 dp), so dragging up 75 dp while recording
         * adds 0.5 to the zoom level.
         */
        private final float zoomDistance;
        /**
         * Upward drag from the down point needed before zoom starts, 32 dp.
         */
        private final float minDragDistance;

        final GestureHelper gestureHelper;
        private boolean touchEnabled;

        private float downY;
        private float lastY;

        boolean longPressed;

        public CameraTouchListener(final Context context) {
            this.zoomDistance = Screen.dp(150);
            this.minDragDistance = Screen.dp(32);
            this.touchEnabled = true;

            this.gestureHelper = new GestureHelper(context, this);
        }

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            if (!this.touchEnabled) {
                return true;
            }

            final int action = (event.getAction() & 0xFF);
            if (action == MotionEvent.ACTION_DOWN) {
                if (!shutterButton.isTouchInside(event)) {
                    return false;
                }
            }

            if (action == MotionEvent.ACTION_DOWN) {
                this.downY = event.getY();

                shutterButton.setPressed(true);
                // Marks the screen busy for 1000 ms after each shutter press.
                StoryCreateView.this.idle = false;
                handler.postDelayed(new Runnable() {
                    public final void run() {
                        StoryCreateView.this.markIdle();
                    }
                }, 1000);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                shutterButton.setPressed(false);
            }

            // Releasing after a long press stops the recording it started; the flag is cleared on
            // every up or cancel.
            if (this.longPressed && (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) &&
                    StoryCreateView.this.cameraView != null && StoryCreateView.this.cameraView.isRecording()) {
                StoryCreateView.this.stopRecordingIfActive();
            }
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                this.longPressed = false;
            }

            this.gestureHelper.handleTouchEvent(event);

            // zoom
            if (StoryCreateView.this.cameraView != null && StoryCreateView.this.cameraView.isRecording() &&
                    (this.downY - event.getY()) >= this.minDragDistance) {
                // Zooms by the movement since the previous event, not since the down point.
                // Example: with zoomDistance 300 px, moving from y 500 to 480 adds 20 / 300 ≈
                // 0.067.
                final float offset = -(event.getY() - this.lastY) / this.zoomDistance;
                cameraView.setZoomLevel(cameraView.getZoomLevel() + offset);
            }

            this.lastY = event.getY();

            return true;
        }

        @Override
        public final boolean onDown(final MotionEvent motionEvent) {
            return true;
        }

        @Override
        public final void onShowPress(final MotionEvent motionEvent) {
        }

        @Override
        public final boolean onSingleTapUp(final MotionEvent motionEvent) {
            if (StoryCreateView.this.isCameraMode() && StoryCreateView.this.cameraView != null) {
                if (StoryCreateView.this.cameraView.isRecording()) {
                    StoryCreateView.this.stopRecordingIfActive();
                } else if (StoryCreateView.this.cameraView.hasRecordingType(RecorderBase.RecordingType.LOOP)) {
                    StoryCreateView.this.cameraView.setMaxRecordingLengthMs(1000);
                    StoryCreateView.this.startVideoRecording();
                } else {
                    StoryCreateView.this.takePhoto();
                    StoryCreateView.this.trackCameraScreen("camera_photo");
                }
            } else if (StoryCreateView.this.isEditorMode() && !ViewKt.isClickLocked()) {
                StoryCreateView.this.editorView.onShutterTap(false);
            }
            return true;
        }

        @Override
        public final boolean onScroll(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float n, final float n2) {
            return false;
        }

        @Override
        public final void onLongPress(final MotionEvent motionEvent) {
            this.longPressed = true;

            if (StoryCreateView.this.isCameraMode()) {
                StoryCreateView.this.startVideoRecording();
                StoryCreateView.this.trackCameraScreen("camera_video");
            }
        }

        @Override
        public final boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float n, final float n2) {
            return false;
        }

        @Override
        public final boolean onDoubleTap(final MotionEvent motionEvent) {
            if (StoryCreateView.this.isCameraMode() && !StoryCreateView.this.isRecording()) {
                StoryCreateView.this.startVideoRecording();
                StoryCreateView.this.trackCameraScreen("camera_video");
            }
            return true;
        }

        public final void setTouchEnabled(final boolean enabled) {
            this.touchEnabled = enabled;
        }
    }
}
