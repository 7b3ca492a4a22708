/*
 * Shows a full-screen pager over a list of media entries, with a toolbar, a check toggle, an edit
 * or trim button and a selection counter that returns a result intent. open() either shows the
 * pager at once or, when the PageProvider gives a valid PageItem for the start position, morphs a
 * ClippingView from the thumbnail's on-screen bounds to a centred fit before swapping in the
 * pager. close() runs the reverse morph back to the current page's thumbnail, or fades and slides
 * the image off screen when there is no thumbnail to return to. The animating and closing flags
 * gate back presses, touch handling and the button handlers, and each animation locks fullscreen
 * until its end. The TouchLayout root sends its touch events to handleTouch, which turns a mostly
 * vertical single-finger drag on an unzoomed page into a dim-and-shrink gesture that either closes
 * the viewer or springs back.
 */
package com.vk.attachpicker.avatar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.vk.attachpicker.AttachResulter;
import com.vk.attachpicker.PickerIntents;
import com.vk.attachpicker.UiThread2;
import com.vk.attachpicker.analytics.PickerAnalytics;
import com.vk.attachpicker.events.EventBus;
import com.vk.attachpicker.events.EventListener2;
import com.vk.attachpicker.util.OrientationLock;
import com.vk.attachpicker.util.ViewUtils;
import com.vk.attachpicker.widget.AttachCounterView;
import com.vk.attachpicker.widget.ClippingView;
import com.vk.attachpicker.widget.EditButton;
import com.vk.attachpicker.widget.LocalImageView;
import com.vk.attachpicker.widget.PageAdapter;
import com.vk.attachpicker.widget.VideoPreview2;
import com.vk.attachpicker.widget.ViewerToolbar;
import com.vk.attachpicker.widget.VkViewPager;
import com.vk.attachpicker.widget.ZoomableImageView;
import com.vk.core.simplescreen.Screen2;
import com.vk.core.util.AnimProps;
import com.vk.core.util.AnimationUtils2;
import com.vk.core.util.DelayedAction;
import com.vk.core.util.Screen;
import com.vk.extensions.ViewKt;
import com.vk.mediastore.MediaStoreEntry;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import sova.x.R;
import sova.x.VKApplication;
import sova.app.utils.L;

/**
 * Class, which responsible for image screen viewing with scroll feature
 * Supports zooming and swipe-to-dismiss gestures
 */
public final class ImageViewer extends Screen2 implements AttachResulter {
    /* Interface */
    public interface PageProvider {
        /**
         * Gives the thumbnail-side view data for an entry position; open() and close() treat a
         * null or invalid result as having no thumbnail to morph from or to.
         */
        PageItem getPage(int position);

        /**
         * Called from showPage with the previous position and the new one; the previous position
         * is -1 for the first page shown after construction or after a close.
         */
        void onPageChanged(int from, int to);
    }

    /**
     * Source thumbnail geometry: image gives the start point of the morph, thumbnail gives the
     * visible window used for top and bottom clipping, frame is hidden while the viewer covers it
     * and shown again on close, and width and height are the media's pixel size used to compute
     * its fitted rectangle.
     */
    public static final class PageItem {
        public MediaStoreEntry entry;
        public LocalImageView image;
        public View thumbnail;
        public View frame;
        public int width;
        public int height;

        /**
         * open() falls back to the plain pager without a morph when this is false, and close()
         * skips the thumbnail-based sizing.
         */
        public boolean isValid() {
            return width > 0 && height > 0;
        }
    }

    /**
     * Static main-looper handler for the delayed steps of the open animation and the zoom reset
     * after a page change.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the open and close morph animations.
     */
    public static final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private final int startPosition;
    /**
     * Indexed by pager position everywhere; entryCount is captured once here for the toolbar
     * title, while the adapter's getCount reads entries.size() each time.
     */
    private final ArrayList<MediaStoreEntry> entries;
    private final int entryCount;
    private final PageProvider provider;
    private final PickerIntents selection;
    private final boolean hideEditButton;
    private final boolean videosOnly;
    private final boolean imagesOnly;
    /**
     * When true, the toolbar check control gets no click listener.
     */
    private final boolean checkHidden;
    /**
     * Makes the counter button push an AvatarCropScreen and is also handed to ImageEditorScreen.
     */
    private final boolean pickOnly;

    /**
     * Set in createView; close() returns early while it is still null.
     */
    Activity activity;

    /**
     * Defaults to the activity when it implements AttachResulter and can be replaced by
     * setListener2; onResult does nothing while it is null.
     */
    private AttachResulter listener;
    /**
     * Non-null only after open() found a valid start page; it enables the drag gesture and the
     * morph back on close.
     */
    private PageProvider activeProvider;

    private final EventListener2<Void> selectionListener;
    private VkViewPager viewPager;
    private ViewerToolbar toolbar;
    private ClippingView clippingView;
    private EditButton editButton;
    private FrameLayout container2;
    private View bottomButtons;

    /**
     * -1 means no page is shown; showPage sets it, restoreAfterClose resets it, and getCurrentPage
     * matches view positions against it.
     */
    private int currentPosition = -1;

    /**
     * While set, back presses are consumed and touches, edit clicks, open() and close() are
     * ignored.
     */
    private final AtomicBoolean animating = new AtomicBoolean(false);
    /**
     * Set once the viewer is fully shown; while set, a back press runs the close animation instead
     * of default handling.
     */
    private final AtomicBoolean closing = new AtomicBoolean(false);
    final OrientationLock fullscreen = new OrientationLock();
    private TouchLayout pagerContainer;

    /**
     * Touch anchor; downY is moved to the finger when a drag starts so dragOffset begins at zero.
     */
    private float downX;
    private float downY;

    private boolean dragging = false;
    /**
     * Vertical offset of the pager during swipe-to-dismiss; close() adds it to the start position
     * and uses its sign to pick the slide direction.
     */
    float dragOffset = 0;

    private VelocityTracker velocityTracker;
    /**
     * Bounds on vertical release speed in px/s that count as a dismiss fling.
     */
    private int minFlingVelocity;
    private int maxFlingVelocity;

    private long maxVideoDuration;

    /**
     * Opaque background used once the open animation ends; its alpha is lowered during a drag and
     * restored on spring-back.
     */
    private final ColorDrawable backgroundDrawable = new ColorDrawable(UiThread2.getColor(R.color.picker_editor_bg));
    private AttachCounterView counterView;
    private int bottomPadding;
    /**
     * Background used during the morph animations, with its alpha animated between 0 and 255.
     */
    private final ColorDrawable dimDrawable = new ColorDrawable(UiThread2.getColor(R.color.picker_editor_bg)) {
        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // The bottom edge is raised by the bottom padding dimension, read on each call, so
            // this drawable leaves the strip under the bottom buttons unpainted.
            super.setBounds(left, top, right, (int) (bottom - UiThread2.getContext().getResources().getDimension(R.dimen.picker_viewer_bottom_padding)));
        }
    };

    /**
     * 500 ms window during which repeated check-toggle taps are ignored.
     */
    private final DelayedAction throttle = new DelayedAction(500);

    /**
     * Pass files, which should be show, and start position
     * @param selection Selection
     * @param entries Selection files list
     * @param startPosition Position in array
     */
    public ImageViewer(ArrayList<MediaStoreEntry> entries, int startPosition, PickerIntents selection, final PageProvider provider, boolean hideEditButton, boolean videosOnly, boolean imagesOnly, long maxVideoDuration, boolean checkHidden, boolean pickOnly) {
        this.startPosition = startPosition;
        this.entries = entries;
        // entries must be non-null here, since its size is read at once.
        this.entryCount = entries.size();
        this.provider = provider;
        this.selection = selection;
        this.hideEditButton = hideEditButton;
        this.videosOnly = videosOnly;
        this.imagesOnly = imagesOnly;
        this.checkHidden = checkHidden;
        this.pickOnly = pickOnly;

        this.maxVideoDuration = maxVideoDuration;

        // Registered in createView for event type 1 and unregistered in onDestroy; it refreshes
        // the counter with the selection's count.
        selectionListener = new EventListener2<Void>() {
            @Override
            public void onEvent(int type, int position, Void data) {
                // Guards against events arriving before createView sets counterView, or with no
                // selection.
                if (counterView != null && selection != null) {
                    counterView.setCount(selection.getCount());
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getInstance().unregister(selectionListener);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Captured here; later handlers and the adapter use this reference.
        activity = getActivity();
        bottomPadding = (int) activity.getResources().getDimension(R.dimen.picker_viewer_bottom_padding);

        EventBus.getInstance().register(1, selectionListener);

        if (activity instanceof AttachResulter) {
            listener = (AttachResulter) activity;
        }

        final ViewConfiguration configuration = ViewConfiguration.get(activity);
        // Sixteen times the system minimum, so only a quick flick closes the viewer without
        // passing the distance threshold; a scaled minimum of 50 px/s gives 800 px/s.
        minFlingVelocity = 16 * configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        // The custom root lets handleTouch see events before the pager and its pages.
        pagerContainer = new TouchLayout(activity);
        pagerContainer.setBackground(dimDrawable);
        pagerContainer.setFocusable(false);

        // Inflates into pagerContainer, which findView searches, so this must precede every
        // findView call.
        activity.getLayoutInflater().inflate(R.layout.picker_layout_image_viewer, pagerContainer);

        container2 = (FrameLayout) findView(R.id.fl_container);
        viewPager = (VkViewPager) findView(R.id.vp_pager);
        toolbar = (ViewerToolbar) findView(R.id.fl_action_bar);
        clippingView = (ClippingView) findView(R.id.cv_animating_view);
        editButton = (EditButton) findView(R.id.eb_edit_button);
        bottomButtons = findView(R.id.fl_bottom_button);

        counterView = (AttachCounterView) findView(R.id.acv_bottom_panel_counter);
        counterView.setCount(selection.getCount());

        toolbar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // Without a selection there is neither a check toggle nor an edit button.
        if (selection != null) {
            if (checkHidden) {
                toolbar.setOnCheckListener(null);
            } else {

                toolbar.setOnCheckListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Two guards in sequence: the shared static click guard, then this
                        // screen's 500 ms throttle.
                        if (PickerIntents.clickGuard.isActive()) return;
                        PickerIntents.clickGuard.activate();
                        if (throttle.isPending()) return;
                        throttle.schedule();

                        final MediaStoreEntry entry = entries.get(viewPager.getCurrentItem());
                        if (entry == null || entry.isInvalid()) return;

                        if (selection != null && entry != null) {
                            // A selected entry is toggled off, otherwise selected with its pager
                            // position; the toolbar then shows whatever state the selection
                            // reports.
                            if (selection.isSelected(entry)) {
                                selection.toggle(entry);
                                toolbar.setChecked(selection.isSelected(entry));
                            } else {
                                selection.select(viewPager.getCurrentItem(), entry);
                                toolbar.setChecked(selection.isSelected(entry));
                            }
                            if (hideEditButton) {
                                editButton.setVisibility(View.GONE);
                            } else {
                                // The edit button reappears only when the selection became empty
                                // and the entry is valid.
                                setEditButtonVisible(selection.getCount() == 0 && !entry.isInvalid(), true);
                            }
                        }
                    }
                });
            }
            // Initial visibility from the selection count; showPage recomputes it with the full
            // rule.
            if (selection.getCount() > 0) {
                editButton.setVisibility(View.GONE);
            } else {
                editButton.setVisibility(View.VISIBLE);
            }
        } else {
            editButton.setVisibility(View.GONE);
            toolbar.setOnCheckListener(null);
        }

        // 10 dp gap between pages; an offscreen limit of 1 keeps one neighbour on each side built.
        viewPager.setPageMargin(Screen.dp(10));
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Records the viewed entry, posts events 5 and 2, updates the toolbar and edit
                // button with animation, then resets zoom 350 ms later.
                final MediaStoreEntry entry = entries.get(position);
                PickerAnalytics.INSTANCE.addFullViewUri(entry.uri);
                EventBus.getInstance().post(5);
                EventBus.getInstance().post(2);
                toolbar.setCurrentPagerPosition(position);
                showPage(position, true);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (viewPager != null) {
                            Screen.traverse(viewPager, new Screen.ViewVisitor() {
                                @Override
                                public void visit(View view) {
                                    // Every ZoomableImageView in the pager, neighbours included,
                                    // has its zoom reset and learns the newly selected position.
                                    if (view instanceof ZoomableImageView) {
                                        final ZoomableImageView imageView = (ZoomableImageView) view;
                                        imageView.resetZoom();
                                        imageView.setCurrentPositionInImageViewer(position);
                                    }
                                }
                            });
                        }
                    }
                }, 350);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if (hideEditButton) {
            editButton.setVisibility(View.GONE);
        } else {
            ViewKt.setGuardedClickListener(editButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps while a morph or controls animation runs.
                    if (isAnimating()) return;

                    final MediaStoreEntry entry = entries.get(viewPager.getCurrentItem());
                    if (entry == null || entry.isInvalid()) return;

                    // Editing selects the entry first; the editors' close callbacks toggle it
                    // again when they finish.
                    if (!selection.isSelected(entry)) {
                        selection.select(viewPager.getCurrentItem(), entry);
                    }

                    // Videos go to VideoLimitScreen with maxVideoDuration instead of the image
                    // editor.
                    if (entry.isVideo) {
                        EventBus.getInstance().post(2);
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                VideoLimitScreen videoEditor = new VideoLimitScreen(entry.uri, maxVideoDuration, new VideoLimitScreen.DurationCallback() {
                                    @Override
                                    public void onFinished() {
                                        UiThread2.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showControls();
                                                selection.toggle(entry);
                                            }
                                        });
                                    }
                                });
                                push(videoEditor);
                            }
                        };

                        // Shared hide sequence: lock fullscreen, mark animating, animate zoom back
                        // to 1, fade the toolbar and edit button and slide the bottom buttons down
                        // by their height over 175 ms, then push the next screen and clear
                        // animating. showControls later ends with the unlock.
                        fullscreen.lock(getActivity());
                        setAnimating(true);
                        if (getCurrentPage() != null) {
                            getCurrentPage().setScale(1f, true);
                        }
                        final AnimatorSet set = new AnimatorSet();
                        set.setInterpolator(AnimationUtils2.accelerateInterpolator);
                        set.playTogether(ObjectAnimator.ofFloat(toolbar, View.ALPHA, 1, 0),
                                         ObjectAnimator.ofFloat(editButton, View.ALPHA, 1, 0),
                                         ObjectAnimator.ofFloat(bottomButtons, View.TRANSLATION_Y, 0, bottomButtons.getHeight()));
                        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                runnable.run();
                                setAnimating(false);
                            }
                        });
                        set.setDuration(175);
                        set.start();
                        // Stops here so the image-editor path below does not also run.
                        return;
                    }

                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            PickerAnalytics.INSTANCE.resetEdit(entry.uri);
                            // Looks the entry up again by the current pager item at run time,
                            // after the hide animation.
                            final ImageEditorScreen editor = new ImageEditorScreen(entries.get(viewPager.getCurrentItem()), new ImageEditorScreen.OnCloseListener() {
                                @Override
                                public void onClose() {
                                    UiThread2.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showControls();
                                            selection.toggle(entry);
                                        }
                                    });
                                }
                            }, pickOnly, ImageViewer.this);
                            push(editor);
                        }
                    };

                    fullscreen.lock(getActivity());
                    setAnimating(true);
                    if (getCurrentPage() != null) {
                        getCurrentPage().setScale(1f, true);
                    }
                    final AnimatorSet set = new AnimatorSet();
                    set.setInterpolator(AnimationUtils2.accelerateInterpolator);
                    set.playTogether(ObjectAnimator.ofFloat(toolbar, View.ALPHA, 1, 0),
                                     ObjectAnimator.ofFloat(editButton, View.ALPHA, 1, 0),
                                     ObjectAnimator.ofFloat(bottomButtons, View.TRANSLATION_Y, 0, bottomButtons.getHeight()));
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            runnable.run();
                            setAnimating(false);
                        }
                    });
                    set.setDuration(175);
                    set.start();
                }
            });
        }

        // Three outcomes: crop screen in pick-only mode, a single-entry result when nothing is
        // selected, otherwise the whole selection as the result.
        counterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MediaStoreEntry entry = entries.get(viewPager.getCurrentItem());
                if (entry == null) return;

                // Runs regardless of selection state or entry validity.
                if (pickOnly) {
                    push(new AvatarCropScreen(entry));
                } else if (selection.getCount() == 0) {
                    if (entry.isInvalid()) return;
                    // The duration is scaled by 1000 before the comparison: a duration of 20 with
                    // maxVideoDuration 15000 gives 20000 > 15000, so the limit screen opens
                    // instead of returning a result.
                    if (entry.isVideo && maxVideoDuration > 0 && entry.duration * 1000 > maxVideoDuration) {
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                final VideoLimitScreen videoLimitScreen = new VideoLimitScreen(entry.uri, maxVideoDuration, new VideoLimitScreen.DurationCallback() {
                                    @Override
                                    public void onFinished() {
                                        UiThread2.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showControls();
                                            }
                                        });
                                    }
                                });

                                push(videoLimitScreen);
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        videoLimitScreen.start();
                                    }
                                }, 300);
                            }
                        };

                        fullscreen.lock(getActivity());
                        setAnimating(true);
                        if (getCurrentPage() != null) {
                            getCurrentPage().setScale(1f, true);
                        }
                        final AnimatorSet set = new AnimatorSet();
                        set.setInterpolator(AnimationUtils2.accelerateInterpolator);
                        set.playTogether(ObjectAnimator.ofFloat(toolbar, View.ALPHA, 1, 0),
                                         ObjectAnimator.ofFloat(editButton, View.ALPHA, 1, 0),
                                         ObjectAnimator.ofFloat(bottomButtons, View.TRANSLATION_Y, 0, bottomButtons.getHeight()));
                        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                runnable.run();
                                setAnimating(false);
                            }
                        });
                        set.setDuration(175);
                        set.start();
                        return;
                    }
                    // Records the selection in analytics with the pager index, then returns a
                    // single-entry intent.
                    final int index = viewPager.getCurrentItem();
                    PickerAnalytics.INSTANCE.putFullViewSelection(index, true, entry.uri);
                    onResult(PickerIntents.createIntent(entry));
                } else {
                    // Ensures the current entry is part of the selection before building the
                    // selection's intent.
                    if (!selection.isSelected(entry)) {
                        selection.toggle(entry);
                    }
                    final Intent intent = selection.createIntent();
                    onResult(intent);
                }
            }
        });

        return pagerContainer;
    }

    @Override
    public void onScreenModeChanged(int insets) {
        // Uses the inset as top padding so the toolbar content clears the status bar area.
        toolbar.setPadding(toolbar.getPaddingLeft(), insets, toolbar.getPaddingRight(), toolbar.getPaddingBottom());
    }

    /**
     * Consumes back while animating; once fully open, back runs the close animation; otherwise
     * returns false for default handling.
     */
    @Override
    public boolean handleBackPress() {
        if (animating.get()) return true;
        if (closing.get()) {
            close();
            return true;
        }
        return false;
    }

    /**
     * Set edit button visibility with animation or without it
     */
    private void setEditButtonVisible(boolean visible, boolean animate) {
        if (animate) {
            if (visible) {
                editButton.setVisibility(View.VISIBLE);
                editButton.animate().alpha(1).setListener(null).setDuration(200).start();
            } else {
                editButton.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        editButton.setVisibility(View.GONE);
                    }
                }).setDuration(200).start();
            }
        } else {
            if (visible) {
                editButton.setAlpha(1f);
                editButton.setVisibility(View.VISIBLE);
            } else {
                editButton.setAlpha(0f);
                editButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings back the toolbar, edit button and bottom buttons after an editor screen is closed
     */
    private void showControls() {
        fullscreen.lock(getActivity());
        setAnimating(true);
        final AnimatorSet set = new AnimatorSet();
        set.setInterpolator(AnimationUtils2.decelerateInterpolator);
        set.playTogether(ObjectAnimator.ofFloat(toolbar, View.ALPHA, 0, 1),
                         ObjectAnimator.ofFloat(editButton, View.ALPHA, 0, 1),
                         ObjectAnimator.ofFloat(bottomButtons, View.TRANSLATION_Y, bottomButtons.getHeight(), 0));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fullscreen.unlock(getActivity());
                setAnimating(false);
            }
        });
        set.setDuration(175);
        set.start();
    }

    /**
     * Initialize internal layout with first loaded image
     * It's looks like image opens on fullscreen
     */
    public void open() {
        // showPage runs before anything else so the toolbar title, check state and edit button are
        // ready for either path.
        if (animating.get()) return;
        showPage(startPosition, false);

        try {
            //Open scroll-less viewer view
            if (provider == null || provider.getPage(startPosition) == null || !provider.getPage(startPosition).isValid()) {
                activeProvider = null;
                dimDrawable.setAlpha(255);
                toolbar.setAlpha(1f);
                bottomButtons.setAlpha(1f);
                editButton.setAlpha(1f);
                setPagerAdapter(entries);
                viewPager.setCurrentItem(startPosition);
                viewPager.setVisibility(View.VISIBLE);
                clippingView.setVisibility(View.GONE);
                // showPage runs again on the next main-loop turn, after the adapter and current
                // item are set.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPage(startPosition, false);
                    }
                });
                setClosing(true);
                return;
            }
            final PageItem page = provider.getPage(startPosition);
            activeProvider = provider;

            // The controls start transparent and fade in with the morph.
            pagerContainer.setBackground(dimDrawable);
            dimDrawable.setAlpha(0);
            bottomButtons.setAlpha(0f);
            toolbar.setAlpha(0f);
            editButton.setAlpha(0f);
            clippingView.setAlpha(0);
            // Waits for the first layout pass so the views have sizes and screen positions; the
            // listener removes itself so it runs once, and returning true lets that frame draw.
            container2.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    container2.getViewTreeObserver().removeOnPreDrawListener(this);
                    setAnimating(true);
                    fullscreen.lock(activity);

                    viewPager.setVisibility(View.INVISIBLE);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Start coordinates of the thumbnail image view, with Y moved into the
                            // viewer's coordinates by subtracting the status bar height.
                            final int pageScreenX = ViewUtils.getScreenX(page.image);
                            final int pageScreenY = ViewUtils.getScreenY(page.image) - getStatusBarHeight();
                            // Rectangle where the page.width by page.height media lands inside the
                            // thumbnail view; its left and top offsets, taken as absolute values
                            // below, become the initial clipping.
                            final RectF displayRect = LocalImageView.computeDisplayRect(page.image.getWidth(), page.image.getHeight(), page.width, page.height, false);

                            clippingView.setVisibility(View.VISIBLE);

                            //set image
                            clippingView.setEntry(page.entry, false);
                            clippingView.setAlpha(1);

                            //reset animation values
                            clippingView.setPivotX(0);
                            clippingView.setPivotY(0);
                            clippingView.setScaleX(1);
                            clippingView.setScaleY(1);

                            //set start pos for animation
                            clippingView.setTranslationX(pageScreenX + displayRect.left);
                            clippingView.setTranslationY(pageScreenY + displayRect.top);

                            //set image layout
                            final ViewGroup.LayoutParams layoutParams = clippingView.getLayoutParams();
                            // Layout size is the whole fitted media rectangle at thumbnail scale;
                            // clipping hides the parts outside the thumbnail.
                            layoutParams.width = (int) (displayRect.right - displayRect.left);
                            layoutParams.height = (int) (displayRect.bottom - displayRect.top);
                            clippingView.setLayoutParams(layoutParams);

                            //set target pos for animation
                            final float scaleW = Screen.getWidth() / (float) layoutParams.width;
                            final float scaleH = (Screen.getHeight() - getStatusBarHeight() - bottomPadding) / (float) layoutParams.height;
                            final float scaleTo = Math.min(scaleW, scaleH);
                            final float targetWidth = layoutParams.width * scaleTo;
                            final float targetHeight = layoutParams.height * scaleTo;
                            final float targetX = (Screen.getWidth() - targetWidth) / 2f;
                            final float targetY = (Screen.getHeight() - getStatusBarHeight() - targetHeight - bottomPadding) / 2f;

                            //set clipping
                            final int defClipHorizontal = (int) Math.abs(displayRect.left);
                            final int defClipVertical = (int) Math.abs(displayRect.top);
                            clippingView.setClipHorizontal(defClipHorizontal);
                            clippingView.setClipVertical(defClipVertical);

                            final int clipTo;
                            final int clipBottom;
                            final int[] location = new int[2];
                            page.thumbnail.getLocationOnScreen(location);

                            // How far the thumbnail's visible top lies below the media rectangle's
                            // top; negative values mean nothing is hidden and clamp to 0.
                            final int clipTop = (int) (location[1] - getStatusBarHeight() - (pageScreenY + displayRect.top));
                            if (clipTop < 0) {
                                clipTo = 0;
                            } else {
                                clipTo = clipTop;
                            }

                            // How far the media rectangle's bottom extends past the thumbnail's
                            // bottom; clamped to 0 in the same way.
                            final int clipUnderBottom = (int) (pageScreenY + displayRect.top + layoutParams.height - (location[1] + page.thumbnail.getHeight() - getStatusBarHeight()));
                            if (clipUnderBottom < 0) {
                                clipBottom = 0;
                            } else {
                                clipBottom = clipUnderBottom;
                            }

                            // Each edge starts with the larger of the crop clip and the thumbnail
                            // clip, so both stay hidden in the first frame.
                            final int clipFromTop = Math.max(clipTo, defClipVertical);
                            final int clipFromBottom = Math.max(clipBottom, defClipVertical);

                            // All clips animate to zero while the view scales and moves to the
                            // centred fit and the dim and controls fade in, over 250 ms.
                            final AnimatorSet set = new AnimatorSet();
                            set.playTogether(ObjectAnimator.ofFloat(clippingView, View.SCALE_X, scaleTo),
                                             ObjectAnimator.ofFloat(clippingView, View.SCALE_Y, scaleTo),
                                             ObjectAnimator.ofFloat(clippingView, View.TRANSLATION_X, targetX),
                                             ObjectAnimator.ofFloat(clippingView, View.TRANSLATION_Y, targetY),
                                             ObjectAnimator.ofInt(dimDrawable, AnimProps.DRAWABLE_ALPHA, 0, 255),
                                             ObjectAnimator.ofInt(clippingView, ClippingView.CLIP_HORIZONTAL, defClipHorizontal, 0),
                                             ObjectAnimator.ofInt(clippingView, ClippingView.CLIP_TOP, clipFromTop, 0),
                                             ObjectAnimator.ofInt(clippingView, ClippingView.CLIP_BOTTOM, clipFromBottom, 0),
                                             ObjectAnimator.ofFloat(bottomButtons, View.ALPHA, 0f, 1f),
                                             ObjectAnimator.ofFloat(editButton, View.ALPHA, 0f, 1f),
                                             ObjectAnimator.ofFloat(toolbar, View.ALPHA, 0f, 1f));
                            set.setInterpolator(interpolator);
                            set.setDuration(250);
                            set.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    // The source frame is hidden 70 ms after start, once the
                                    // clipping view is drawn over it.
                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            page.frame.setVisibility(View.INVISIBLE);
                                        }
                                    }, 70);
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // Hands over to the pager: opaque background, adapter built,
                                    // start page selected without smooth scroll, clipping view
                                    // hidden, then the flags are updated.
                                    pagerContainer.setBackground(backgroundDrawable);
                                    setPagerAdapter(entries);
                                    viewPager.setCurrentItem(startPosition, false);
                                    viewPager.setVisibility(View.VISIBLE);
                                    clippingView.setVisibility(View.GONE);
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showPage(startPosition, false);
                                        }
                                    });
                                    fullscreen.unlock(activity);

                                    setAnimating(false);
                                    setClosing(true);
                                }


                                // A cancelled animation finishes the same way, so the viewer never
                                // stays marked as animating.
                                @Override
                                public void onAnimationCancel(final Animator animation) {
                                    onAnimationEnd(animation);
                                }
                            });
                            set.setStartDelay(16);
                            set.start();
                        }
                    }, 70);

                    return true;
                }
            });

        } catch (Exception e) {
            // Any failure while opening ends the viewer and clears both flags.
            L.e("ImageViewer", e);
            finishViewer();
            setClosing(false);
            setAnimating(false);
        }
    }

    /**
     * Close viewer view-less
     */
    public void close() {
        // No close before createView or during another animation.
        if (activity == null || animating.get()) return;

        PageItem page = null;
        float startPageScale = 1;
        RectF croppedRect = null;
        RectF displayedRect = null;
        ZoomableImageView pageView = null;

        try {
            // Captures the page, zoom and displayed rectangle before the adapter is removed below.
            if (activeProvider != null) {
                page = activeProvider.getPage(currentPosition);
                startPageScale = getCurrentScale();
                pageView = getCurrentPage();
                displayedRect = pageView != null ? pageView.getDisplayRect() : null;
            } else {
                // Without a provider there is no thumbnail: the drag transform is reset, the
                // adapter removed, and restoreAfterClose fades and finishes.
                dragOffset = 0;
                viewPager.setTranslationY(0);
                viewPager.setScaleX(1);
                viewPager.setScaleY(1);

                viewPager.setVisibility(View.INVISIBLE);
                viewPager.setAdapter(null);
                restoreAfterClose(null);
                fullscreen.unlock(activity);
                setClosing(false);
                return;
            }

            // The dim background returns so its alpha can animate down to 0.
            pagerContainer.setBackground(dimDrawable);
            fullscreen.lock(activity);
            setAnimating(true);
            clippingView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
            // The clipping view takes the page's place while the pager is emptied.
            viewPager.setAdapter(null);

            final ViewGroup.LayoutParams layoutParams = clippingView.getLayoutParams();

            //get cropped are
            if (page != null && page.isValid()) {
                final RectF displayRect = LocalImageView.computeDisplayRect(page.image.getWidth(), page.image.getHeight(), page.width, page.height, false);
                croppedRect = displayRect;
                layoutParams.width = (int) (displayRect.right - displayRect.left);
                layoutParams.height = (int) (displayRect.bottom - displayRect.top);

                //cropped area coordinates
                if (pageView.isImageLoaded() && Math.abs(pageView.getImageAspectRatio() - displayRect.width() / displayRect.height()) < 0.001f) {
                    clippingView.setEntry(pageView.getEntry(), true);
                    final RectF zoomedRect = LocalImageView.computeDisplayRect(page.image.getWidth(), page.image.getHeight(), pageView.getImageWidth(), pageView.getImageHeight(), false);
                    croppedRect = zoomedRect;
                } else {
                    clippingView.setEntry(pageView.getEntry(), false);
                }
            } else if (pageView != null && pageView.isImageLoaded()) {
                clippingView.setEntry(pageView.getEntry(), true);
                final RectF zoomedRect = LocalImageView.computeDisplayRect(pageView.getWidth(), pageView.getHeight(), pageView.getImageWidth(), pageView.getImageHeight(), false);
                croppedRect = zoomedRect;
            }

            clippingView.setLayoutParams(layoutParams);
            // Start scale matches what is on screen: fit scale times page zoom times the pager's
            // drag shrink. A zoom of 2, fit 5.4 and pager scale 0.95 give 10.26.
            final float scaleW = Screen.getWidth() / (float) layoutParams.width;
            final float scaleH = (Screen.getHeight() - getStatusBarHeight() - bottomPadding) / (float) layoutParams.height;
            final float scale = Math.min(scaleW, scaleH);
            final float targetWidth = layoutParams.width * startPageScale * scale * viewPager.getScaleX();
            final float targetHeight = layoutParams.height * startPageScale * scale * viewPager.getScaleY();
            final float targetX = (Screen.getWidth() - targetWidth) / 2f;
            final float targetY = (Screen.getHeight() - getStatusBarHeight() - targetHeight) / 2f;
            // Unzoomed: centred, offset by the drag and raised by half the bottom padding. Zoomed:
            // shifted by the distance between the displayed and centred rectangle centres, so a
            // panned image starts where it is.
            if (startPageScale == 1 || displayedRect == null) {
                clippingView.setTranslationX(targetX);
                clippingView.setTranslationY(targetY + dragOffset - (bottomPadding / 2));
            } else {
                if (displayedRect != null) {
                    final RectF targetRect = new RectF(targetX, targetY, targetX + targetWidth, targetY + targetHeight);
                    final float diffX = displayedRect.centerX() - targetRect.centerX();
                    final float diffY = displayedRect.centerY() - targetRect.centerY() + getStatusBarHeight();
                    clippingView.setTranslationX(targetX + diffX);
                    clippingView.setTranslationY(targetY + diffY - (bottomPadding / 2));
                }
            }
            clippingView.setScaleX(startPageScale * scale * viewPager.getScaleX());
            clippingView.setScaleY(startPageScale * scale * viewPager.getScaleY());

            final AnimatorSet set = new AnimatorSet();
            // With a page, the view morphs back onto the thumbnail using the same clip math as
            // open(), applied to croppedRect.
            if (page != null) {
                final int defClipHorizontal = (int) Math.abs(croppedRect.left);
                final int defClipVertical = (int) Math.abs(croppedRect.top);
                final int pageScreenX = ViewUtils.getScreenX(page.image);
                final int pageScreenY = ViewUtils.getScreenY(page.image) - getStatusBarHeight();
                final int[] location = new int[2];
                page.thumbnail.getLocationOnScreen(location);

                final int clipTop = (int) (location[1] - getStatusBarHeight() - (pageScreenY + croppedRect.top));
                final int clipTo;
                if (clipTop < 0) {
                    clipTo = 0;
                } else {
                    clipTo = clipTop;
                }

                final int clipUnderBottom = (int) (pageScreenY + croppedRect.top + (croppedRect.bottom - croppedRect.top) - (location[1] + page.thumbnail.getHeight() - getStatusBarHeight()));
                final int clipBottom;
                if (clipUnderBottom < 0) {
                    clipBottom = 0;
                } else {
                    clipBottom = clipUnderBottom;
                }

                final int clipFromTop = Math.max(clipTo, defClipVertical);
                final int clipFromBottom = Math.max(clipBottom, defClipVertical);

                set.playTogether(ObjectAnimator.ofFloat(clippingView, View.SCALE_X, 1f),
                        ObjectAnimator.ofFloat(clippingView, View.SCALE_Y, 1f),
                        ObjectAnimator.ofFloat(clippingView, View.TRANSLATION_X, pageScreenX + croppedRect.left),
                        ObjectAnimator.ofFloat(clippingView, View.TRANSLATION_Y, pageScreenY + croppedRect.top),
                        ObjectAnimator.ofInt(dimDrawable, AnimProps.DRAWABLE_ALPHA, 0),
                        ObjectAnimator.ofInt(clippingView, ClippingView.CLIP_HORIZONTAL, defClipHorizontal),
                        ObjectAnimator.ofInt(clippingView, ClippingView.CLIP_TOP, clipFromTop),
                        ObjectAnimator.ofInt(clippingView, ClippingView.CLIP_BOTTOM, clipFromBottom),
                        ObjectAnimator.ofFloat(bottomButtons, View.ALPHA, 1f, 0f),
                        ObjectAnimator.ofFloat(editButton, View.ALPHA, 1f, 0f),
                        ObjectAnimator.ofFloat(toolbar, View.ALPHA, 1f, 0f));
            } else {
                // Without a page, the view fades and slides a full screen height in the drag
                // direction; a zero offset goes down.
                set.playTogether(ObjectAnimator.ofInt(dimDrawable, AnimProps.DRAWABLE_ALPHA, 0),
                        ObjectAnimator.ofFloat(clippingView, View.ALPHA, 0f),
                        ObjectAnimator.ofFloat(clippingView, View.TRANSLATION_Y, (dragOffset >= 0 ? Screen.getHeight() : -Screen.getHeight())),
                        ObjectAnimator.ofFloat(bottomButtons, View.ALPHA, 1f, 0f),
                        ObjectAnimator.ofFloat(editButton, View.ALPHA, 1f, 0f),
                        ObjectAnimator.ofFloat(toolbar, View.ALPHA, 1f, 0f));
            }

            set.setDuration(250);
            // Final copy for the listener, which restores its frame.
            final PageItem closingPage = page;
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Resets the pager transform for the next open, restores the thumbnail frame,
                    // unlocks and clears both flags.
                    dragOffset = 0;
                    viewPager.setTranslationY(0);
                    viewPager.setScaleX(1);
                    viewPager.setScaleY(1);

                    restoreAfterClose(closingPage);
                    fullscreen.unlock(activity);
                    setAnimating(false);
                    setClosing(false);
                }


                @Override
                public void onAnimationCancel(final Animator animation) {
                    onAnimationEnd(animation);
                }
            });
            set.setInterpolator(interpolator);
            set.setStartDelay(16);
            set.start();
        } catch (Exception e) {
            // On failure the thumbnail frame is restored and the viewer finishes at once.
            L.e("ImageViewer", e);
            dragOffset = 0;
            viewPager.setTranslationY(0);
            viewPager.setScaleX(1);
            viewPager.setScaleY(1);

            if (page != null) {
                page.frame.setVisibility(View.VISIBLE);
            }
            finishViewer();
            fullscreen.unlock(activity);
            setClosing(false);
            setAnimating(false);
        }
    }

    public void setAnimating(boolean animating) {
        this.animating.set(animating);
    }

    public boolean isAnimating() {
        return this.animating.get();
    }

    public void setClosing(boolean closing) {
        this.closing.set(closing);
    }

    public boolean isClosing() {
        return this.closing.get();
    }

    /**
     * Replaces the activity-derived listener chosen in createView.
     */
    public void setListener2(AttachResulter resulter) {
        listener = resulter;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen.setEnabled(fullscreen);
    }

    /**
     * Forwards the result and finishes the screen; with no listener neither step happens.
     */
    @Override
    public void onResult(Intent intent) {
        if (listener == null) {
            return;
        }

        listener.onResult(intent);

        super.finish();
    }

    /**
     * Notifies the provider, sets "position+1 of count" as the title, and sets the check state and
     * trim mode for the entry.
     */
    private void showPage(int position, boolean animate) {
        if (activeProvider != null) {
            activeProvider.onPageChanged(currentPosition, position);
        }

        toolbar.setTitle(activity.getString(R.string.picker_d_of_d, position + 1, entryCount));
        toolbar.setChecked(selection.isSelected(entries.get(position)));
        editButton.setTrimMode(entries.get(position).isVideo);
        // Edit is shown only when not hidden, the entry passes the videos-only and images-only
        // filters, nothing is selected and the entry is valid; an image under videosOnly hides it.
        setEditButtonVisible(!hideEditButton && (!videosOnly || entries.get(position).isVideo) && (!imagesOnly || !entries.get(position).isVideo) && selection.getCount() == 0 && !entries.get(position).isInvalid(), animate);

        // Updated last so onPageChanged receives the old value.
        currentPosition = position;
    }

    /**
     * Shows the thumbnail frame again, then on the next post fades the clipping view out over 83
     * ms and finishes; a cancel also finishes.
     */
    private void restoreAfterClose(final PageItem page) {
        if (page != null) {
            page.frame.setVisibility(View.VISIBLE);
        }
        currentPosition = -1;
        pagerContainer.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final AnimatorSet set = new AnimatorSet();
                    set.playTogether(ObjectAnimator.ofFloat(clippingView, View.ALPHA, 1, 0));
                    set.setDuration(83);
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            finishViewer();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            onAnimationEnd(animation);
                        }
                    });
                    set.start();
                } catch (Exception e) {
                    L.e("ImageViewer", e);
                }
            }
        });
    }

    /**
     * Each page is a FrameLayout holding a ZoomableImageView tagged with its position; invalid
     * entries are not zoomable, and valid videos are also not zoomable and get a VideoPreview2
     * layered on top.
     */
    private void setPagerAdapter(final ArrayList<MediaStoreEntry> entries) {
        viewPager.setAdapter(new PageAdapter() {
            private final Activity activity = ImageViewer.this.activity;

            @Override
            public View createPage(int position, ViewPager container) {
                final FrameLayout frameLayout = new FrameLayout(activity);
                final MediaStoreEntry entry = entries.get(position);
                final ZoomableImageView imageView = new ZoomableImageView(activity, position);

                imageView.setEntry(entries.get(position));
                frameLayout.addView(imageView);

                if (entry.isInvalid()) {
                    imageView.setZoomable(false);
                }

                if (entry.isVideo && !entry.isInvalid()) {
                    imageView.setZoomable(false);
                    final VideoPreview2 videoPreview = new VideoPreview2(activity, entry.uri, position);
                    frameLayout.addView(videoPreview);
                }

                return frameLayout;
            }

            @Override
            public int getCount() {
                return entries.size();
            }
        });
    }

    /**
     * Walks the pager's view tree for the ZoomableImageView whose position equals currentPosition;
     * the last match wins and null means none. The one-slot array lets the visitor hand back a
     * result.
     */
    private ZoomableImageView getCurrentPage() {
        if (viewPager != null) {
            final ZoomableImageView[] pageView = new ZoomableImageView[1];
            Screen.traverse(viewPager, new Screen.ViewVisitor() {
                @Override
                public void visit(View view) {
                    if (view instanceof ZoomableImageView) {
                        final ZoomableImageView imageView = (ZoomableImageView) view;
                        if (imageView.getPosition() == currentPosition) {
                            pageView[0] = imageView;
                        }
                    }
                }
            });
            return pageView[0];
        }

        return null;
    }

    /**
     * Defaults to 1 when no page view is found, which still lets a drag start.
     */
    private float getCurrentScale() {
        final ZoomableImageView currentPage = getCurrentPage();
        if (currentPage != null) {
            return currentPage.getScale();
        }

        return 1;
    }

    /**
     * Resets the pager transform and clears the clipping bitmap before finishing, then restores
     * the clipping view's alpha; failures are logged.
     */
    void finishViewer() {
        try {
            dragOffset = 0;
            viewPager.setTranslationY(0);
            viewPager.setScaleX(1);
            viewPager.setScaleY(1);

            clippingView.setImageBitmap(null);

            super.finish();

            if (clippingView != null) {
                clippingView.setAlpha(1);
            }
        } catch (Exception e) {
            L.e("ImageViewer", e);
        }
    }

    /**
     * Searches the inflated layout under pagerContainer; the return type is inferred from the
     * assignment.
     */
    private <T extends View> T findView(@IdRes final int id) {
        return pagerContainer.findViewById(id);
    }

    /**
     * Both the intercept and the own-touch paths go to handleTouch, so returning true when a drag
     * starts takes later events away from the pager's children.
     */
    private final class TouchLayout extends FrameLayout {
        public TouchLayout(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return handleTouch(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return handleTouch(event);
        }
    }

    private boolean handleTouch(MotionEvent event) {
        // Drag-to-dismiss is off during animations and when there was no thumbnail to open from.
        if (animating.get() || activeProvider == null) return false;

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // Tracking starts only for a single pointer when no drag is active; fullscreen stays
            // locked until the drag ends or springs back.
            if (!dragging && event.getPointerCount() == 1) {
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                fullscreen.lock(activity);
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() == 1) {
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }

                final float dX = Math.abs(event.getX() - downX);
                final float dY = Math.abs(event.getY() - downY);
                // Starts when unzoomed, the vertical move is at least 30 dp and more than twice
                // the horizontal one: dY 90 with dX 40 gives 45 > 40 and starts, dX 50 does not.
                if (!dragging && getCurrentScale() == 1.0f && dY >= Screen.dp(30) && dY / 2.0f > dX) {
                    dragging = true;
                    downY = event.getY();//for delta y, we need start of animation
                    // Returning true from the intercept makes this layout take over the gesture.
                    return true;
                }
                if (dragging) {
                    dragOffset = event.getY() - downY;

                    final float half = pagerContainer.getHeight() / 2.0f;
                    // fract is 1 at rest and 0 at half the container height. With height 2000 and
                    // offset 250: fract 0.75, alpha 191, scale 0.95; at offset 500 alpha floors at
                    // 127 and scale at 0.9.
                    final float fract = 1.0f - Math.min(Math.abs(dragOffset), half) / half;
                    dimDrawable.setAlpha((int) Math.max(127, 255.0f * fract));
                    backgroundDrawable.setAlpha((int) Math.max(127, 255.0f * fract));
                    viewPager.setTranslationY(dragOffset);

                    float scale = 0.9f;
                    if (fract >= 0.5f && fract <= 1.0f) {
                        scale = 0.9f + (1.0f - 0.9f) * ((fract - 0.5f) / 0.5f);
                    }
                    viewPager.setScaleX(scale);
                    viewPager.setScaleY(scale);
                } else {
                    // Before a drag, downX follows the finger, so dX is measured from the previous
                    // move while dY is still measured from touch-down.
                    downX = event.getX();
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    // Velocities are computed in px/s.
                    velocityTracker.computeCurrentVelocity(1000);
                }
            }

            if (dragging) {
                // Counts as a fling when there is no tracker or the vertical speed lies between
                // the minimum and maximum bounds.
                final boolean flingIfFast = velocityTracker == null || (Math.abs(velocityTracker.getYVelocity()) > minFlingVelocity && Math.abs(velocityTracker.getYVelocity()) < maxFlingVelocity);
                // Closes after a move of more than a sixth of the container height (over 333 px
                // for 2000) or on a fling; otherwise springs back over 250 ms.
                if (Math.abs(downY - event.getY()) > pagerContainer.getHeight() / 6.0f || flingIfFast) {
                    close();
                } else {
                    final AnimatorSet set = new AnimatorSet();
                    set.playTogether(ObjectAnimator.ofFloat(viewPager, View.TRANSLATION_Y, 0),
                            ObjectAnimator.ofFloat(viewPager, View.SCALE_Y, 1),
                            ObjectAnimator.ofFloat(viewPager, View.SCALE_X, 1),
                            ObjectAnimator.ofInt(dimDrawable, AnimProps.DRAWABLE_ALPHA, dimDrawable.getAlpha(), 255),
                            ObjectAnimator.ofInt(backgroundDrawable, AnimProps.DRAWABLE_ALPHA, backgroundDrawable.getAlpha(), 255));
                    set.setDuration(250);
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            dragOffset = 0;
                            fullscreen.unlock(activity);
                        }
                    });
                    set.start();
                }
                dragging = false;
            } else {
                // Releases the lock taken on touch-down when no drag happened.
                fullscreen.unlock(activity);
            }

            // The tracker is recycled only on the last pointer's up or a cancel, not on a
            // secondary pointer's up.
            if ((event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP) && velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }
        // Returns false except when a drag starts, so ordinary touches still reach the pager.
        return false;
    }

    /**
     * Returns 0 when the transparent status bar flag is set; otherwise uses the system
     * status_bar_height dimension if found, or 24 dp.
     */
    private static int getStatusBarHeight() {
        if (VKApplication.appContext.getResources().getBoolean(R.bool.picker_transparent_status_bar)) {
            return 0;
        }
        int statusBarHeight = Screen.dp(24);
        int resourceId = VKApplication.appContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = VKApplication.appContext.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }
}
