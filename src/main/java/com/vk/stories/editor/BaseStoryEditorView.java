/*
 * Provides the shared base of a story editor screen: a FrameLayout that inflates the editor layout
 * and wires together top and bottom button panels, a freehand drawing layer, a sticker layer with
 * a sticker picker, and a text-sticker dialog. Subclass-specific setup runs last, through
 * onViewInflated. The view moves between the three ScreenState values EDITOR, DRAWING and
 * STICKERS_SELECTION. Button handlers switch the state, animate panels out and in together with
 * the EditorHost's animators, and toggle which controls and touch layers are enabled, while
 * onBackPressed unwinds whichever state is current. initViews must run before any method that
 * touches the views, and subclasses supply the overlay size, save handling and visibility hooks.
 * getOverlayBitmap renders strokes and stickers at output size, and analytics reports plus a stats
 * event record the tools used when the user saves, exits or goes back.
 */
package com.vk.stories.editor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieComposition;
import com.vk.attachpicker.UiThread2;
import com.vk.attachpicker.analytics.EditorAnalytics;
import com.vk.attachpicker.drawing.DrawingRenderer;
import com.vk.attachpicker.drawing.DrawingState;
import com.vk.attachpicker.drawing.DrawingView;
import com.vk.attachpicker.stickers.ImageSticker;
import com.vk.attachpicker.stickers.LottieSticker;
import com.vk.attachpicker.stickers.Sticker2;
import com.vk.attachpicker.stickers.StickerPanel;
import com.vk.attachpicker.stickers.StickersDrawingView;
import com.vk.attachpicker.stickers.StickersState;
import com.vk.attachpicker.stickers.text.TextSticker;
import com.vk.attachpicker.stickers.text.TextStickerDialog;
import com.vk.attachpicker.stickers.text.TextStickerStyle;
import com.vk.attachpicker.util.HintFader;
import com.vk.attachpicker.widget.ColorSelectorView;
import com.vk.attachpicker.widget.ProgressDialogs;
import com.vk.attachpicker.widget.WidthPickerPopup;
import com.vk.core.util.AnimationUtils2;
import com.vk.core.util.AppContextHolder;
import com.vk.core.util.Screen;
import com.vk.dto.stories.entities.stat.TextStatInfo;
import com.vk.dto.stories.model.StoryUploadParams;
import com.vk.extensions.ViewKt;
import com.vk.imageloader.ImageLoader;
import com.vk.media.MediaUtils;
import com.vk.stickers.views.animation.AnimationLoader;
import com.vk.stories.view.BrushSelectorView;
import com.vk.stories.view.StickerDeleteAreaView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import sova.x.AlertDialogs;
import sova.x.R;
import sova.x.api.photos.PhotoSaveRequest;
import sova.x.data.StatsTracker;

public abstract class BaseStoryEditorView extends FrameLayout {

    /**
     * Callbacks into the screen that owns the editor: it clears the draft when back is confirmed,
     * receives the first-time tooltip, and supplies animators that play alongside this view's own
     * panel animations.
     */
    public interface EditorHost {
        void clearDraft();

        void onFileSaved(File file, boolean isGif);

        void setProcessing(final boolean processing);

        void addTooltip(View tooltip, FrameLayout.LayoutParams lp);

        /**
         * Started together with the panel fade-in in showPanels, with no shared duration or
         * interpolator.
         */
        AnimatorSet createShowAnimation();

        /**
         * Started together with the panel fade-out in hidePanels, unless animationInProcess is
         * set.
         */
        AnimatorSet createHideAnimation();

        /**
         * Called when entering drawing mode with panelOffset, 112 ms and the decelerate
         * interpolator, and played in the same set as the bottom panel sliding down, so both move
         * in step.
         */
        AnimatorSet createHidePanelAnimator(final float panelOffset, long duration, TimeInterpolator interpolator);

        /**
         * Called when leaving drawing mode with the same offset, duration and interpolator, and
         * played while the bottom panel slides back up to 0.
         */
        AnimatorSet createShowPanelAnimator(float bottomPanelOffset, long duration, TimeInterpolator interpolator);
    }

    /**
     * Distance in pixels (114 dp) that the bottom button panel and the drawing panel slide down
     * when hidden; the host's panel animators receive the same value so that the host's own parts
     * travel the same distance.
     */
    static final int panelOffset = Screen.dp(114);

    /**
     * Progress dialog shown while saving; only showSavingDialogTask assigns it, and it is cleared
     * by its own dismiss listener or by hideSavingDialog.
     */
    private Dialog savingDialog;

    protected FrameLayout topButtonsPanel;
    private View closeButton;
    protected ImageView muteButton;
    protected View downloadButton;

    protected FrameLayout bottomButtonsPanel;
    private View drawButton;
    private View stickersButton;
    private View textButton;
    protected LinearLayout actionsPanel;

    protected FrameLayout previewContainer;

    protected final StoryUploadParams uploadParams;
    protected final EditorHost host;

    /**
     * Drawing tools panel with colors, width, brushes, cancel and apply; made visible only during
     * the drawing transitions, where it slides between panelOffset and 0.
     */
    FrameLayout drawPanel;
    DrawingView drawingView;
    ColorSelectorView colorSelector;
    ImageView brushWidthButton;
    private HintFader tooltip;
    View drawingUndoContainer;
    View drawingUndoButton;
    private BrushSelectorView penBrushSelector;
    private BrushSelectorView markerBrushSelector;
    private BrushSelectorView neonBrushSelector;
    private FrameLayout drawNavPanel;
    private View cancelButton;
    private View applyButton;

    /**
     * Sticker picker, created on the first tap of the stickers button and kept in
     * stickersContainer afterwards; closing it sets it GONE rather than removing it, so later taps
     * reuse the same panel.
     */
    StickerPanel stickerPanel;
    /**
     * Current mode; onBackPressed dispatches on it, the draw and stickers buttons set it before
     * starting their transitions, and the exit methods set it back to EDITOR first.
     */
    ScreenState screenState = ScreenState.EDITOR;
    StickersDrawingView stickersView;
    FrameLayout stickersContainer;
    StickerDeleteAreaView stickerDeleteArea;
    /**
     * Becomes false when setControlsEnabled turns off both the editor and the drawing controls;
     * onBackPressed then consumes back without acting, so back presses during panel transitions do
     * nothing.
     */
    private boolean editorTouchEnabled = true;
    /**
     * Set from outside while the host runs its own animation; hidePanels does nothing while it is
     * true, whereas showPanels does not check it.
     */
    private boolean animationInProcess = false;
    protected final EditorAnalytics analytics = EditorAnalytics.getInstance();
    /**
     * Records which tools the user opened and whether the story was saved; read when the
     * stories_editor_screen event is built.
     */
    protected final ActionFlags actionFlags = new ActionFlags();

    /**
     * The open text dialog, or null. A non-null value blocks a second dialog, and when a sticker
     * drag ends the panels are shown again only if this is null.
     */
    TextStickerDialog textEditorDialog;
    /**
     * Main-thread handler for the delayed saving dialog and for the analytics reports, each of
     * which is posted to run 100 ms later.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted with a delay by showSavingDialogTask, so a save that finishes before the delay never
     * shows a dialog; any dialog already shown is dismissed and replaced.
     */
    private final Runnable showSavingDialogTask = new Runnable() {
        @Override
        public void run() {
            if (savingDialog != null) {
                savingDialog.dismiss();
            }
            savingDialog = ProgressDialogs.createDialog(getContext(), R.string.story_saving);
            // The identity check ensures that when an older dialog is dismissed after being
            // replaced, its listener does not null out the reference to the newer dialog.
            savingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (savingDialog == dialog) {
                        savingDialog = null;
                    }
                }
            });
            savingDialog.show();
        }
    };
    /**
     * Style of the last confirmed text; the next new text sticker starts from lastTextStyle.copy()
     * rather than from this instance.
     */
    TextStickerStyle lastTextStyle;
    /** Text the text editor opens with (the camera's draft, init); cleared once used. */
    private String draftText = "";
    /**
     * Receives picks from the sticker panel. Each pick loads a bitmap or a Lottie composition on
     * the io scheduler, handles the result on the main thread, adds the sticker to stickersView on
     * success, closes the picker, and reports usage.
     */
    final StickerPanel.StickerListener stickerListener = new StickerPanel.StickerListener() {
        // Separate main-thread handler, used only to post and cancel the loading-dialog tasks of
        // this listener.
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onStickerChosen(StickerPanel.StickerInfo sticker) {
            // Sent for every chosen panel sticker, before the image load starts and regardless of
            // whether that load succeeds.
            new PhotoSaveRequest(sticker.id).send();
            // The Lottie path is taken only when the sticker has a non-empty animationUrl and
            // isAnimatedStickerSupported returns true; otherwise the static url is loaded,
            // labelled with the sticker's label.
            if (!TextUtils.isEmpty(sticker.animationUrl) && isAnimatedStickerSupported()) {
                loadAnimatedStickerImage(sticker.animationUrl, sticker.getLabel());
            } else {
                loadStickerImage(sticker.url, false, sticker.getLabel());
            }
        }

        @Override
        public void onStickersClosed() {
            exitStickersSelection();
        }

        @Override
        public void onImageChosen(String url) {
            // Images picked outside the sticker set pass report=true, which halves their width and
            // sends them through the unsourced-sticker report instead of the usage report.
            loadStickerImage(url, true, null);
        }

        @Override
        public void onImageChosen(String url, int id) {
            loadStickerImage(url, true, String.valueOf(id));
        }

        // The loading dialog is posted rather than shown directly, so removeCallbacks can cancel
        // it if the load completes before the main thread runs the task. If the task already ran,
        // dialogRef holds the dialog to dismiss; otherwise it holds null.
        private void loadStickerImage(String url, final boolean report, final String label) {
            final LoadingDialogTask task = new LoadingDialogTask();
            handler.post(task);
            ImageLoader.load(Uri.parse(url)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) throws Exception {
                            handler.removeCallbacks(task);
                            ProgressDialogs.dismiss(task.dialogRef.get());

                            exitStickersSelection();
                            // Width is the shorter side of the stickers view: for a 1080x1920 view
                            // it is 1080 px, or 540 px for picked images where report is true.
                            int width = Math.min(stickersView.getMeasuredWidth(), stickersView.getMeasuredHeight());
                            if (report) width /= 2;

                            // A null bitmap adds no sticker, but the picker has already been
                            // closed and the report below still goes out.
                            if (bitmap != null) {
                                stickersView.addSticker(new ImageSticker(bitmap, width, label));
                            }
                            // report selects the analytics call: unsourced for picked images,
                            // usage for panel stickers. Either call runs after the 100 ms delay
                            // and inspects the whole sticker state, not just this sticker.
                            if (report) {
                                reportUnsourcedStickers(false);
                            } else {
                                reportStickerUsage(false);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // On failure the picker stays open, because exitStickersSelection is
                            // called only on success; the pending or shown loading dialog is
                            // removed and a toast appears.
                            handler.removeCallbacks(task);
                            ProgressDialogs.dismiss(task.dialogRef.get());
                            Toast.makeText(getContext(), R.string.picker_loading_sticker_error, Toast.LENGTH_SHORT).show();

                            if (report) {
                                reportUnsourcedStickers(false);
                            } else {
                                reportStickerUsage(false);
                            }
                        }
                    });
        }

        // Cancels and dismisses the loading dialog in the same way as loadStickerImage; the Lottie
        // sticker is created from the composition alone, with no width or label, and is always
        // reported as usage.
        private void loadAnimatedStickerImage(String lottieUrl, final String label) {
            final LoadingDialogTask task = new LoadingDialogTask();
            handler.post(task);
            AnimationLoader.INSTANCE.load(lottieUrl, AppContextHolder.appContext.getResources())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<LottieComposition>() {
                        @Override
                        public void accept(LottieComposition composition) throws Exception {
                            handler.removeCallbacks(task);
                            ProgressDialogs.dismiss(task.dialogRef.get());

                            exitStickersSelection();

                            if (composition != null) {
                                stickersView.addSticker(new LottieSticker(composition));
                            }
                            reportStickerUsage(false);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            handler.removeCallbacks(task);
                            ProgressDialogs.dismiss(task.dialogRef.get());
                            Toast.makeText(getContext(), R.string.picker_loading_sticker_error, Toast.LENGTH_SHORT).show();
                            reportStickerUsage(false);
                        }
                    });
        }

        // dialogRef stays empty until run executes, so a result callback that arrives first finds
        // no dialog, and one that arrives later finds the dialog to dismiss.
        final class LoadingDialogTask implements Runnable {
            final AtomicReference<Dialog> dialogRef;

            public LoadingDialogTask() {
                dialogRef = new AtomicReference<>();
            }

            @Override
            public void run() {
                dialogRef.set(ProgressDialogs.createDialog(getContext(), R.string.picker_loading));
                dialogRef.get().show();
            }
        }
    };

    /**
     * Flags that only ever turn on: nothing in this class resets them, so they describe everything
     * done since the view was created.
     */
    private final class ActionFlags {
        private boolean textUsed;
        private boolean drawingUsed;
        private boolean stickersUsed;
        private boolean saved;

        final void markTextUsed() {
            textUsed = true;
        }

        final boolean isTextUsed() {
            return textUsed;
        }

        final void markDrawingUsed() {
            drawingUsed = true;
        }

        final boolean isDrawingUsed() {
            return drawingUsed;
        }

        final void markStickersUsed() {
            stickersUsed = true;
        }

        final boolean isStickersUsed() {
            return stickersUsed;
        }

        final void markSaved() {
            saved = true;
        }

        final boolean isSaved() {
            return saved;
        }
    }

    /**
     * The empty click listener makes this view clickable, so taps on its empty areas are consumed
     * here instead of reaching views behind it. initViews must be called afterwards, because every
     * view field stays null until then.
     */
    public BaseStoryEditorView(@NonNull Context context, EditorHost host, StoryUploadParams params) {
        super(context);
        this.host = host;
        uploadParams = params;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * targetPosition -1 puts the download button in the bottom panel; any other value uses the
     * download_right view. The listeners refer to views assigned further down in this method,
     * which works because they run only on later clicks. onViewInflated is called last, so
     * subclasses see every field already set.
     */
    protected final void initViews(int targetPosition) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_story_editor, this, true);
        topButtonsPanel = (FrameLayout) findViewById(R.id.fl_top_buttons_panel);
        bottomButtonsPanel = (FrameLayout) findViewById(R.id.fl_bottom_buttons_panel);

        previewContainer = (FrameLayout) findViewById(R.id.fl_preview_container);
        actionsPanel = (LinearLayout) findViewById(R.id.ll_story_actions_panel);

        closeButton = topButtonsPanel.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        muteButton = (ImageView) topButtonsPanel.findViewById(R.id.iv_mute);
        muteButton.setImageResource(R.drawable.ic_mute_shadow_48);

        downloadButton = targetPosition == -1
                ? bottomButtonsPanel.findViewById(R.id.download)
                : findViewById(R.id.download_right);
        ViewKt.setGuardedClickListener(downloadButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStory();
            }
        });

        // Both share buttons leave the editor through exitEditing; the flag tells
        // onEditorVisibilityChanged whether the share is the instant one.
        View shareWithMessages = findViewById(R.id.share_with_messages);
        ViewKt.setGuardedClickListener(shareWithMessages, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitEditing(false);
            }
        });

        View shareInstant = findViewById(R.id.share_instant);
        ViewKt.setGuardedClickListener(shareInstant, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitEditing(true);
            }
        });

        drawButton = topButtonsPanel.findViewById(R.id.iv_draw);
        stickersButton = topButtonsPanel.findViewById(R.id.iv_stickers);
        textButton = topButtonsPanel.findViewById(R.id.iv_text);

        // Steps run in this order: the state and usage flag are set, the panel is created once and
        // attached to stickersContainer, then it is made visible at alpha 0 and loaded. Finally it
        // fades in over 200 ms in a runnable posted 32 ms later, which also hides the editor
        // panels.
        ViewKt.setGuardedClickListener(stickersButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenState = ScreenState.STICKERS_SELECTION;

                actionFlags.markStickersUsed();

                hideTooltip();

                if (stickerPanel == null) {
                    stickerPanel = new StickerPanel(getContext(), stickerListener);
                    stickerPanel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Swallow clicks inside the sticker panel
                        }
                    });
                    stickerPanel.setTopPadding(0);
                    stickersContainer.addView(stickerPanel);
                }

                stickerPanel.setAlpha(0);
                stickerPanel.setVisibility(View.VISIBLE);
                stickerPanel.load();

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stickerPanel.animate().alpha(1).setListener(null).setDuration(200).start();

                        hidePanels();
                    }
                }, 32);
            }
        });

        // Entering drawing mode runs two 112 ms stages in sequence. First the button panels and
        // the host's panel slide or fade out. Then the draw panel slides up from panelOffset and
        // the undo container fades in. Controls stay off throughout, and only drawing touch and
        // drawing controls come on when the whole set ends.
        ViewKt.setGuardedClickListener(drawButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenState = ScreenState.DRAWING;

                actionFlags.markDrawingUsed();

                // Strokes from an earlier drawing session may still be in the history, so the undo
                // button's enabled state is taken from the history size rather than reset.
                drawingUndoButton.setEnabled(drawingView.getHistorySize() > 0);
                drawingView.activate();

                hideTooltip();

                // Both flags false also make editorTouchEnabled false, so back is ignored until
                // the set's end listener turns drawing controls on.
                setControlsEnabled(false, false);
                // Both panels are put back in their fully shown position and visibility, so the
                // hide stage always starts from the same values.
                bottomButtonsPanel.setTranslationY(0);
                bottomButtonsPanel.setVisibility(VISIBLE);
                topButtonsPanel.setAlpha(1);
                topButtonsPanel.setVisibility(VISIBLE);

                final DecelerateInterpolator decelerationInterpolator = AnimationUtils2.decelerateInterpolator;
                AnimatorSet hideSet = new AnimatorSet();
                hideSet.playTogether(
                        ObjectAnimator.ofFloat(bottomButtonsPanel, View.TRANSLATION_Y, panelOffset),
                        ObjectAnimator.ofFloat(topButtonsPanel, View.ALPHA, 0),
                        host.createHidePanelAnimator(panelOffset, 112, decelerationInterpolator));
                hideSet.setInterpolator(decelerationInterpolator);
                hideSet.setDuration(112);
                hideSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        bottomButtonsPanel.setVisibility(View.GONE);
                        topButtonsPanel.setVisibility(View.GONE);
                        drawPanel.setTranslationY(panelOffset);
                        drawPanel.setVisibility(View.VISIBLE);
                        drawingUndoContainer.setAlpha(0);
                        drawingUndoContainer.setVisibility(View.VISIBLE);
                    }
                });

                AnimatorSet showSet = new AnimatorSet();
                showSet.playTogether(
                        ObjectAnimator.ofFloat(drawPanel, View.TRANSLATION_Y, 0),
                        ObjectAnimator.ofFloat(drawingUndoContainer, View.ALPHA, 1)
                );
                showSet.setInterpolator(AnimationUtils2.decelerateInterpolator);
                showSet.setDuration(112);

                AnimatorSet set = new AnimatorSet();
                set.playSequentially(hideSet, showSet);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setTouchEnabled(false, true);
                        setControlsEnabled(false, true);
                    }
                });
                set.start();
            }
        });

        ViewKt.setGuardedClickListener(textButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextEditor();
            }
        });

        drawPanel = (FrameLayout) findViewById(R.id.fl_draw_panel);
        drawingView = (DrawingView) findViewById(R.id.dv_drawing);
        drawingUndoContainer = findViewById(R.id.fl_drawing_undo);
        drawingUndoButton = findViewById(R.id.iv_drawing_undo);
        colorSelector = (ColorSelectorView) findViewById(R.id.ccv_drawing_color_selector);
        brushWidthButton = (ImageView) findViewById(R.id.iv_drawing_width);
        drawNavPanel = (FrameLayout) findViewById(R.id.fl_draw_nav_panel);
        penBrushSelector = (BrushSelectorView) drawNavPanel.findViewById(R.id.bsv_pen);
        markerBrushSelector = (BrushSelectorView) drawNavPanel.findViewById(R.id.bsv_marker);
        neonBrushSelector = (BrushSelectorView) drawNavPanel.findViewById(R.id.bsv_neon);
        cancelButton = drawNavPanel.findViewById(R.id.iv_cancel);
        applyButton = drawNavPanel.findViewById(R.id.iv_apply);

        // Re-applying the current brush type passes the new color to the selected brush icon.
        colorSelector.setOnColorSelectedListener(new ColorSelectorView.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                drawingView.setColor(color);
                setBrushType(drawingView.getBrushType());
            }
        });

        brushWidthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup opens at the index of the current multiplier in DrawingState's width
                // table, and the chosen index maps back through WIDTH_MULTIPLIERS, so the two
                // tables must stay aligned.
                WidthPickerPopup.show(brushWidthButton, colorSelector.getSelectedColor(),
                        DrawingState.indexOfWidth(drawingView.getWidthMultiplier()),
                        new WidthPickerPopup.OnWidthSelectedListener() {
                            @Override
                            public void onWidthSelected(int index) {
                                drawingView.setWidthMultiplier(DrawingState.WIDTH_MULTIPLIERS[index]);
                            }
                        });
            }
        });

        // Cancel and apply both end in exitDrawingMode; they differ only in that cancel calls
        // drawingView.revert first.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawingView.revert();
                exitDrawingMode();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDrawingMode();
            }
        });

        // Brush codes used throughout this class: 1 is pen, 2 is marker, 3 is neon, matching the
        // branches of setBrushType.
        penBrushSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBrushType(1);
            }
        });

        markerBrushSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBrushType(2);
            }
        });

        neonBrushSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBrushType(3);
            }
        });

        // Pen is the starting brush; this call also gives the pen selector the drawing view's
        // current color.
        setBrushType(1);

        drawingUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawingView.undo();
                drawingUndoButton.setEnabled(drawingView.getHistorySize() > 0);
            }
        });
        // A long press clears the whole drawing instead of undoing one step, and consumes the
        // event by returning true.
        drawingUndoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                drawingView.clear();
                drawingUndoButton.setEnabled(false);
                return true;
            }
        });

        // While a stroke is in progress the draw panel and undo button fade to 0 over 195 ms after
        // a 100 ms delay, and they fade back to 1 with no delay when the stroke ends.
        drawingView.setOnMotionEventListener(new DrawingView.MotionEventListener() {
            @Override
            public void onMotionStart() {
                drawingUndoButton.setEnabled(drawingView.getHistorySize() > 0);
                drawPanel.animate().setDuration(195).setStartDelay(100).alpha(0).start();
                drawingUndoButton.animate().setDuration(195).setStartDelay(100).alpha(0).start();
            }

            @Override
            public void onMotionEnd() {
                drawPanel.animate().setDuration(195).setStartDelay(0).alpha(1).start();
                drawingUndoButton.animate().setDuration(195).setStartDelay(0).alpha(1).start();
            }
        });

        // Undo starts disabled; it is enabled later from the history size when drawing mode opens
        // or a stroke starts.
        drawingUndoButton.setEnabled(false);

        stickersView = (StickersDrawingView) findViewById(R.id.sdv_stickers);
        StickersDrawingView.StickerConfig stickerConfig = new StickersDrawingView.StickerConfig(
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                Screen.dp(82), Screen.dp(92));
        stickerConfig.setMarginTop(Screen.dp(36));
        stickersView.setStickerConfig(stickerConfig);

        stickersContainer = (FrameLayout) findViewById(R.id.fl_stickers_container);
        stickerDeleteArea = (StickerDeleteAreaView) findViewById(R.id.stickers_delete_area);
        // While a sticker is dragged, every control is off, the panels hide and the delete area
        // fades in from 0. When the drag ends or is cancelled, editor controls return, the area
        // fades out, and the panels show again unless a text dialog is open.
        stickersView.setOnStickerMoveListener(new StickersDrawingView.StickerMoveListener() {
            @Override
            public void onStickerMoveStart() {
                setControlsEnabled(false, false);
                stickerDeleteArea.setVisibility(VISIBLE);
                stickerDeleteArea.setAlpha(0f);
                stickerDeleteArea.setProgress(0f);
                stickerDeleteArea.animate()
                        .alpha(1)
                        .setInterpolator(AnimationUtils2.accelerateInterpolator)
                        .setListener(null)
                        .setDuration(195)
                        .start();
                hidePanels();
            }

            @Override
            public void onStickerOverDeleteArea() {
                stickerDeleteArea.setHighlight(1f);
            }

            @Override
            public void onStickerLeaveDeleteArea() {
                stickerDeleteArea.setHighlight(0f);
            }

            @Override
            public void onStickerMoveCancel() {
                setControlsEnabled(true, false);
                hideDeleteArea();
                if (textEditorDialog == null) {
                    showPanels();
                }
            }

            @Override
            public void onStickerMoveEnd() {
                setControlsEnabled(true, false);

                hideDeleteArea();

                if (textEditorDialog == null) {
                    showPanels();
                }
            }
        });
        // Tapping a text sticker opens the dialog prefilled with the sticker's text and style;
        // taps are ignored while a dialog is already open or clicks are locked. An empty result
        // removes the sticker; otherwise the sticker is updated and its style becomes
        // lastTextStyle.
        stickersView.setOnTextStickerClickListener(new StickersDrawingView.TextStickerClickListener() {
            @Override
            public void onTextStickerClick(final TextSticker sticker) {
                if (ViewKt.isClickLocked()) return;
                if (textEditorDialog == null) {
                    hidePanels();
                    // The sticker is marked as editing 100 ms later, and only if the dialog is
                    // still showing by then.
                    UiThread2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (textEditorDialog != null && textEditorDialog.isShowing()) {
                                sticker.setEditing(true);
                                stickersView.invalidate();
                            }
                        }
                    }, 100);

                    textEditorDialog = new TextStickerDialog(getContext(),
                            true,
                            sticker.getText(),
                            sticker.getStyle(),
                            new TextStickerDialog.TextEditListener() {
                                @Override
                                public void onTextEdited(String text, TextStickerStyle style) {
                                    if (TextUtils.isEmpty(text)) {
                                        stickersView.removeSticker(sticker);
                                    } else {
                                        sticker.updateText(style, text);
                                        lastTextStyle = style;
                                    }
                                    // The editing mark is cleared 100 ms after an edit; the
                                    // dismiss listener clears it as well, so closing without an
                                    // edit also restores the sticker.
                                    UiThread2.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sticker.setEditing(false);
                                            stickersView.invalidate();
                                        }
                                    }, 100);
                                }
                            });
                    textEditorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showPanels();
                            // Resetting to null lets the next tap open a new dialog, and lets
                            // sticker drags restore the panels again.
                            textEditorDialog = null;
                            UiThread2.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sticker.setEditing(false);
                                    stickersView.invalidate();
                                }
                            }, 100);
                        }
                    });
                    textEditorDialog.show();
                }
            }
        });
        // A tap on empty space opens a new text dialog; true marks the tap as handled, and false
        // is returned only while clicks are locked.
        stickersView.setOnEmptySpaceClickListener(new StickersDrawingView.OnEmptySpaceClickListener() {
            @Override
            public boolean onEmptySpaceClick() {
                if (ViewKt.isClickLocked()) return false;
                showTextEditor();
                return true;
            }
        });

        // A long press on empty space hides the panels and turns off the editor and drawing
        // controls.
        stickersView.setOnEmptySpaceLongPressListener(new StickersDrawingView.OnEmptySpaceLongPressListener() {
            @Override
            public void onEmptySpaceLongPress() {
                setControlsEnabled(false, false);
                hidePanels();
            }
        });
        onViewInflated();
    }

    /**
     * Fades the delete area out over 195 ms and sets it GONE at the end; the call does nothing
     * when the area is already GONE.
     */
    private void hideDeleteArea() {
        if (stickerDeleteArea.getVisibility() != GONE) {
            stickerDeleteArea.setAlpha(1f);
            stickerDeleteArea.animate()
                    .alpha(0f)
                    .setInterpolator(AnimationUtils2.accelerateInterpolator)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            stickerDeleteArea.setVisibility(GONE);
                        }
                    })
                    .setDuration(195)
                    .start();
        }
    }

    /**
     * At most one dialog: returns at once if one is open. The draft text is consumed here, so only
     * the first editor opened after init starts with it, and later ones open empty. Non-empty text
     * adds a sticker and reports text stickers; empty text adds nothing.
     */
    private void showTextEditor() {
        if (textEditorDialog != null) {
            return;
        }

        actionFlags.markTextUsed();
        hidePanels();
        TextStickerStyle textStickerStyle = lastTextStyle == null
                ? null : lastTextStyle.copy();
        String initialText = draftText;
        draftText = "";
        textEditorDialog = new TextStickerDialog(getContext(),
                true, initialText, textStickerStyle, new TextStickerDialog.TextEditListener() {
            @Override
            public void onTextEdited(String text, TextStickerStyle style) {
                if (!TextUtils.isEmpty(text)) {
                    lastTextStyle = style;
                    // Sticker width is the view width minus the dialog padding on both sides; for
                    // a 1080 px wide view, a padding of 48 would give 1080 - 96 = 984 px.
                    stickersView.addSticker(new TextSticker(stickersView.getMeasuredWidth() - 2 * TextStickerDialog.padding,
                            text, style));
                    reportTextStickers(false);
                }
            }
        });
        textEditorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showPanels();
                textEditorDialog = null;
            }
        });
        textEditorDialog.show();

        hideTooltip();
    }

    /**
     * Only asks an open dialog to hide its keyboard; textEditorDialog is neither dismissed nor
     * cleared here.
     */
    public void dismissTextEditor() {
        if (textEditorDialog != null) {
            textEditorDialog.hideKeyboard();
        }
    }

    /**
     * Returns true when back was handled here, and disabled touch swallows back. In DRAWING, back
     * undoes one stroke and leaves drawing mode only once nothing remains. In STICKERS_SELECTION
     * it closes the picker. In EDITOR, an empty editor clears the draft at once; otherwise a
     * dialog asks for confirmation first. Any other state returns false.
     */
    public final boolean onBackPressed() {
        if (!editorTouchEnabled) return true;

        if (screenState == ScreenState.DRAWING) {
            if (drawingView.isEmpty()) {
                exitDrawingMode();
            } else {
                drawingView.undo();
            }
        } else if (screenState == ScreenState.STICKERS_SELECTION) {
            exitStickersSelection();
        } else if (screenState == ScreenState.EDITOR) {
            if (ViewKt.isClickLocked()) return true;
            // When a subclass's hasEditsToConfirm returns false, back is consumed with no draft
            // clearing and no event.
            if (!hasEditsToConfirm()) {
                return true;
            }

            if (hasNoContent()) {
                host.clearDraft();
                hideTooltip();
                logStoriesEditorScreen(true);
            } else {
                AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(getContext());
                builder.setTitle(R.string.confirm);
                builder.setMessage(R.string.picker_editor_exit_confirm);
                builder.setPositiveButton(R.string.picker_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        host.clearDraft();
                        hideTooltip();
                        logStoriesEditorScreen(true);
                    }
                });
                builder.setNegativeButton(R.string.picker_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Default true, so back in the editor always goes on to the emptiness check or the
     * confirmation dialog.
     */
    protected boolean hasEditsToConfirm() {
        return true;
    }

    public final StickersDrawingView getStickersView() {
        return stickersView;
    }

    public final DrawingView getDrawingView() {
        return drawingView;
    }

    protected abstract void onViewInflated();

    /**
     * Every touch down anywhere in the editor hides the tooltip once HintFader reports its
     * interval elapsed; normal dispatch then continues unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (tooltip != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (tooltip.isIntervalElapsed()) {
                hideTooltip();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Fades both button panels to alpha 1 over 195 ms and starts the host's show animation; only
     * alpha changes, so panels left GONE stay hidden.
     */
    private void showPanels() {
        topButtonsPanel.animate().setDuration(195).alpha(1).start();
        bottomButtonsPanel.animate().setDuration(195).alpha(1).start();
        host.createShowAnimation().start();
    }

    public abstract void onPanelsChanged();

    /**
     * Skipped entirely while animationInProcess is set, so neither these fades nor the host's hide
     * animation start.
     */
    final void hidePanels() {
        if (!animationInProcess) {
            topButtonsPanel.animate().setDuration(195).alpha(0).start();
            bottomButtonsPanel.animate().setDuration(195).alpha(0).start();
            host.createHideAnimation().start();
        }
    }

    /**
     * Screen width over height; a 1080x1920 screen gives 0.5625.
     */
    public static float getAspectRatio() {
        return Screen.width() / (float) Screen.height();
    }

    public abstract MediaUtils.FrameSize getOverlaySize(float aspectRatio);

    /** The story is shown mirrored (a front-camera video): its overlay goes on mirrored too. */
    public boolean isMirrored() {
        return false;
    }

    /**
     * Returns null when there are neither strokes nor stickers. Otherwise the drawing and sticker
     * states are fetched with getDrawingStateCopy and resized to the subclass's overlay size. The
     * drawing is rendered into the output bitmap, and the stickers are applied through the
     * output's transform.
     */
    public Bitmap getOverlayBitmap() {
        if (hasNoContent()) {
            return null;
        }
        MediaUtils.FrameSize overlaySize = getOverlaySize(getAspectRatio());
        DrawingRenderer.Output output =
                new DrawingRenderer.Output(overlaySize.getWidth(), overlaySize.getHeight());
        DrawingState drawing = drawingView.getDrawingStateCopy();
        drawing.setSize(overlaySize.getWidth(), overlaySize.getHeight());
        new DrawingRenderer(output.bitmap).render(drawing);

        StickersState stickers = stickersView.getDrawingStateCopy();
        stickers.setSize(overlaySize.getWidth(), overlaySize.getHeight());
        stickers.applyTransform(output.transform);

        return output.bitmap;
    }

    protected abstract void onSaveRequested();

    /**
     * The save flag is set before the reports and the subclass save, so any later
     * stories_editor_screen event includes save.
     */
    public final void saveStory() {
        actionFlags.markSaved();
        reportEditorState();
        onSaveRequested();
    }

    /**
     * The reports and the next event are sent before the subclass is told, so they reflect the
     * state at the moment of leaving.
     */
    public final void exitEditing(boolean isInstant) {
        reportEditorState();
        logStoriesEditorScreen(false);
        hideTooltip();

        onEditorVisibilityChanged(isInstant);
    }

    protected abstract void onEditorVisibilityChanged(boolean isInstant);

    /**
     * Editor controls and sticker touch follow allowed together; drawing controls and drawing
     * touch are always turned off here.
     */
    public void setEditorTouch(boolean allowed) {
        setControlsEnabled(allowed, false);
        setTouchEnabled(allowed, false);
    }

    /**
     * Two independent touch layers: drawing touch is turned on only at the end of the
     * enter-drawing transition, and sticker touch comes back at the end of the exit.
     */
    final void setTouchEnabled(boolean stickersTouch, boolean drawingTouch) {
        stickersView.setTouchEnabled(stickersTouch);
        drawingView.setTouchEnabled(drawingTouch);
    }

    /**
     * editorTouchEnabled is true when either group is on, and onBackPressed reads it. Undo is
     * enabled only when drawing controls are on and the history is not empty.
     */
    public final void setControlsEnabled(boolean editor, boolean drawing) {
        editorTouchEnabled = editor || drawing;

        muteButton.setEnabled(editor);
        downloadButton.setEnabled(editor);
        stickersButton.setEnabled(editor);
        textButton.setEnabled(editor);
        drawButton.setEnabled(editor);

        cancelButton.setEnabled(drawing);
        applyButton.setEnabled(drawing);
        drawingUndoButton.setEnabled(drawing && drawingView.getHistorySize() > 0);
        brushWidthButton.setEnabled(drawing);
        colorSelector.setEnabled(drawing);

        penBrushSelector.setEnabled(drawing);
        markerBrushSelector.setEnabled(drawing);
        neonBrushSelector.setEnabled(drawing);
    }

    public void setAnimationInProcess(boolean animationInProcess) {
        this.animationInProcess = animationInProcess;
    }

    /**
     * Each call cancels any pending show and schedules a new one; with 500 ms, the dialog appears
     * 500 ms after the last call unless hideSavingDialog runs first.
     */
    protected final void showSavingDialogDelayed(long delayMillis) {
        handler.removeCallbacks(showSavingDialogTask);
        handler.postDelayed(showSavingDialogTask, delayMillis);
    }

    /**
     * Cancels a pending show and dismisses any open dialog; with neither present it changes
     * nothing.
     */
    protected final void hideSavingDialog() {
        handler.removeCallbacks(showSavingDialogTask);
        if (savingDialog != null) {
            savingDialog.dismiss();
            savingDialog = null;
        }
    }

    /**
     * True when each layer is either not yet created or empty; used for the back shortcut and the
     * null overlay.
     */
    private boolean hasNoContent() {
        return (drawingView == null || drawingView.isEmpty())
                && (stickersView == null || stickersView.isEmpty());
    }

    /**
     * The selected brush receives the drawing view's current color and the other two are
     * deselected; a value outside 1 to 3 only sets the brush on the drawing view.
     */
    private void setBrushType(int brushType) {
        drawingView.setBrushType(brushType);
        if (brushType == 1) {
            penBrushSelector.setColor(drawingView.getColor());
            markerBrushSelector.deselect();
            neonBrushSelector.deselect();
        } else if (brushType == 2) {
            penBrushSelector.deselect();
            markerBrushSelector.setColor(drawingView.getColor());
            neonBrushSelector.deselect();
        } else if (brushType == 3) {
            penBrushSelector.deselect();
            markerBrushSelector.deselect();
            neonBrushSelector.setColor(drawingView.getColor());
        }
    }

    /**
     * Default false, so stickers that have an animationUrl still load as static images unless a
     * subclass returns true.
     */
    public boolean isAnimatedStickerSupported() {
        return false;
    }

    public void onHideEditor() {}

    /** The host's story mode and the text the camera drafted (the text editor opens with it). */
    public void init(int storyMode, String draftText) {
        // Null becomes an empty string, so showTextEditor always passes a string to the dialog.
        this.draftText = draftText == null ? "" : draftText;
    }

    /** The host's controls are on or off (show), also while moving to the editor (toEditor). */
    public void onControlsStateChanged(boolean show, boolean toEditor) {
        // Only editor controls follow show; drawing controls are always turned off here.
        setControlsEnabled(show, false);
    }

    /** Shown at once, without the show animation. */
    public void showImmediately() {
        setAlpha(1f);
        setVisibility(VISIBLE);
        onShowEditor();
    }

    /** The editor is closed for good: its dialogs go and its preview stops. */
    public void release() {
        dismissTextEditor();
        hideSavingDialog();
        onHideEditor();
    }

    /** The host's shutter (the send button in the editor) was tapped: the story goes on to be sent. */
    public void onShutterTap(boolean isInstant) {
        exitEditing(isInstant);
    }

    public void onShowEditor() {}

    /**
     * Reverses entering drawing mode. The draw panel slides down to panelOffset while undo fades
     * out (112 ms, accelerate). Then the button panels come back, the bottom one sliding up from
     * panelOffset alongside the host's show animator (112 ms, decelerate). Controls stay off
     * during the set; editor controls and sticker touch return at its end.
     */
    final void exitDrawingMode() {
        screenState = ScreenState.EDITOR;

        // A report with false is posted each time drawing mode is left, whether or not strokes
        // remain.
        reportDrawing(false);

        setControlsEnabled(false, false);

        drawPanel.setTranslationY(0);
        drawPanel.setVisibility(VISIBLE);
        // The button panels are set GONE now and become visible only at the end of the hide stage,
        // already offset and transparent, so they appear only as the show stage moves them in.
        topButtonsPanel.setVisibility(View.GONE);
        bottomButtonsPanel.setVisibility(View.GONE);

        AnimatorSet hideSet = new AnimatorSet();
        hideSet.playTogether(
                ObjectAnimator.ofFloat(drawPanel, View.TRANSLATION_Y, panelOffset),
                ObjectAnimator.ofFloat(drawingUndoContainer, View.ALPHA, 0));
        hideSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                drawPanel.setVisibility(View.GONE);
                drawingUndoContainer.setVisibility(View.GONE);
                bottomButtonsPanel.setVisibility(View.VISIBLE);
                bottomButtonsPanel.setTranslationY(panelOffset);
                topButtonsPanel.setVisibility(View.VISIBLE);
                topButtonsPanel.setAlpha(0);
            }
        });
        hideSet.setInterpolator(AnimationUtils2.accelerateInterpolator);
        hideSet.setDuration(112);

        final DecelerateInterpolator decelerateInterpolator = AnimationUtils2.decelerateInterpolator;
        AnimatorSet showSet = new AnimatorSet();
        showSet.playTogether(
                ObjectAnimator.ofFloat(bottomButtonsPanel, View.TRANSLATION_Y, 0),
                ObjectAnimator.ofFloat(topButtonsPanel, View.ALPHA, 1),
                host.createShowPanelAnimator(panelOffset, 112, decelerateInterpolator));
        showSet.setInterpolator(decelerateInterpolator);
        showSet.setDuration(112);

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(hideSet, showSet);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setTouchEnabled(true, false);
                setControlsEnabled(true, false);
            }
        });
        set.start();
    }

    /**
     * The state returns to EDITOR even when no picker is showing. The fade and showPanels run only
     * when the panel exists and is not GONE, and the panel stays VISIBLE until its 200 ms fade
     * ends.
     */
    final void exitStickersSelection() {
        screenState = ScreenState.EDITOR;
        if (stickerPanel == null || stickerPanel.getVisibility() == View.GONE) {
            return;
        }

        stickerPanel.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                stickerPanel.setVisibility(GONE);
            }
        }).setDuration(200).start();

        showPanels();
    }

    /**
     * Each report runs 100 ms after this call on the handler; the drawing report is posted only
     * when strokes exist.
     */
    private void reportEditorState() {
        reportStickerUsage(true);
        reportUnsourcedStickers(true);
        reportTextStickers(true);
        if (!drawingView.isEmpty()) {
            reportDrawing(true);
        }

        analytics.flush();
    }

    /**
     * Runs 100 ms later and reads the sticker state at that moment. It collects the source of
     * every ImageSticker that has one and sends them in a single call, or sends nothing when the
     * list is empty.
     */
    final void reportStickerUsage(final boolean editorFinished) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> sources = new ArrayList<>();
                StickersState state = stickersView.getDrawingStateCopy();
                for (Sticker2 sticker : state.getStickers()) {
                    if (sticker instanceof ImageSticker) {
                        ImageSticker imageSticker = (ImageSticker) sticker;
                        if (imageSticker.getSource() != null) {
                            sources.add(imageSticker.getSource());
                        }
                    }
                }
                if (sources.size() > 0) {
                    analytics.reportStickers(sources, editorFinished);
                }
            }
        }, 100);
    }

    /**
     * Runs 100 ms later and reports at most once: the loop stops at the first ImageSticker with no
     * source.
     */
    final void reportUnsourcedStickers(final boolean editorFinished) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StickersState state = stickersView.getDrawingStateCopy();
                for (Sticker2 sticker : state.getStickers()) {
                    if (sticker instanceof ImageSticker) {
                        ImageSticker imageSticker = (ImageSticker) sticker;
                        if (imageSticker.getSource() == null) {
                            analytics.reportUnsourced(editorFinished);
                            break;
                        }
                    }
                }
            }
        }, 100);
    }

    /**
     * Reports once per text sticker present, so two text stickers give two reportTextStickers
     * calls.
     */
    final void reportTextStickers(final boolean editorFinished) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StickersState state = stickersView.getDrawingStateCopy();
                for (Sticker2 sticker : state.getStickers()) {
                    if (sticker instanceof TextSticker) {
                        analytics.reportTextStickers(editorFinished);
                    }
                }
            }
        }, 100);
    }

    private void reportDrawing(final boolean hasDrawing) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                analytics.reportDrawing(hasDrawing);
            }
        }, 100);
    }

    /**
     * Builds one entry per text sticker, in state order. The size is converted from pixels to dp
     * and truncated: 48 px at density 3 gives 16. Normal, center and opposite alignment map to
     * left, center and right; any other alignment leaves align null. The color is hex without
     * padding, so 0xff00ff00 gives ff00ff00.
     */
    public List<TextStatInfo> getTextStickerStats() {
        List<TextStatInfo> stats = new ArrayList<>();

        StickersState state = stickersView.getDrawingStateCopy();
        for (Sticker2 sticker : state.getStickers()) {
            if (sticker instanceof TextSticker) {
                TextSticker textSticker = (TextSticker) sticker;
                String text = textSticker.getText();
                TextStickerStyle style = textSticker.getStyle();
                int size = (int) (style.size / Screen.density());
                String align = null;
                if (style.alignment == Layout.Alignment.ALIGN_NORMAL) {
                    align = "left";
                } else if (style.alignment == Layout.Alignment.ALIGN_CENTER) {
                    align = "center";
                } else if (style.alignment == Layout.Alignment.ALIGN_OPPOSITE) {
                    align = "right";
                }
                TextStatInfo info = new TextStatInfo(text, style.fontName, size,
                        Integer.toHexString(style.selectedColor), style.fontPath, align);

                stats.add(info);
            }
        }
        return stats;
    }

    private enum ScreenState {
        EDITOR,
        DRAWING,
        STICKERS_SELECTION
    }

    /**
     * Sends stories_editor_screen with action go_back or next, the subclass's editor type, and
     * action_facts listing the used tools and save in a fixed order; for example, text plus save
     * gives use_text, save.
     */
    private void logStoriesEditorScreen(boolean isBack) {
        StatsTracker.Event2 logEntry = StatsTracker.createEvent("stories_editor_screen");
        if (!isBack) {
            logEntry.put("action", "next");
        } else {
            logEntry.put("action", "go_back");
        }
        logEntry.put("type", getEditorType());

        JSONArray actionFacts = new JSONArray();
        if (actionFlags.isTextUsed()) {
            actionFacts.put("use_text");
        }
        if (actionFlags.isDrawingUsed()) {
            actionFacts.put("use_drawing");
        }
        if (actionFlags.isStickersUsed()) {
            actionFacts.put("use_stickers");
        }
        if (actionFlags.isSaved()) {
            actionFacts.put("save");
        }
        logEntry.put("action_facts", actionFacts);
        logEntry.send();
    }

    /**
     * Default null; subclasses can return a value for the event's type field.
     */
    protected String getEditorType() {
        return null;
    }

    /**
     * Always calls onPanelsChanged and makes both panels transparent. With recipient -1 nothing
     * else changes. Otherwise the actions panel is hidden, the recipient block and download_right
     * are shown, and the label is the messages string for 0 or the publication string for any
     * other value.
     */
    public final void showRecipientLabel(int recipient, String recipientName) {
        onPanelsChanged();
        bottomButtonsPanel.setAlpha(0f);
        topButtonsPanel.setAlpha(0f);
        if (recipient != -1) {
            findViewById(R.id.ll_story_actions_panel).setVisibility(GONE);
            ((TextView) findViewById(R.id.share_action_label)).setText("");
            ((TextView) findViewById(R.id.recipient_name)).setText(recipientName);
            TextView recipientLabel = (TextView) findViewById(R.id.recipient_label);
            if (recipient == 0) {
                recipientLabel.setText(R.string.story_recipient_im_label);
            } else {
                recipientLabel.setText(R.string.story_recipient_publication_label);
            }
            findViewById(R.id.recipient_container).setVisibility(View.VISIBLE);
            findViewById(R.id.download_right).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades both panels to alpha 1 over 195 ms with fast-out-slow-in. When the fade ends, the
     * first-time text tooltip is considered and editor touch is turned on.
     */
    public AnimatorSet createShowAnimator(AnimatorSet previewAnimationSet) {
        AnimatorSet panelAnimatorSet = new AnimatorSet();
        panelAnimatorSet.playTogether(AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(topButtonsPanel, View.ALPHA, 1)
                        .setDuration(195)),
                AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(bottomButtonsPanel, View.ALPHA, 1)
                        .setDuration(195)));
        panelAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showTextEditorTooltip();
            }
        });

        return panelAnimatorSet;
    }

    /**
     * Fades both panels to alpha 0 over 195 ms, then hides them through AnimationUtils2.hideViews
     * when the fade ends.
     */
    public final AnimatorSet createHideAnimator() {
        AnimatorSet panelAnimatorSet = new AnimatorSet();
        panelAnimatorSet.playTogether(
                AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(topButtonsPanel, View.ALPHA, 0)
                        .setDuration(195)),
                AnimationUtils2.fastOutSlowIn(ObjectAnimator.ofFloat(bottomButtonsPanel, View.ALPHA, 0)
                        .setDuration(195)));
        panelAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AnimationUtils2.hideViews(topButtonsPanel, bottomButtonsPanel);
            }
        });
        return panelAnimatorSet;
    }

    /**
     * The tooltip is built only when HintFader reports the first show for the story_text_editor
     * key, and tapping it opens the text editor. Editor touch is turned on whether or not the
     * tooltip was shown.
     */
    protected final void showTextEditorTooltip() {
        if (HintFader.isFirstShow("story_text_editor")) {
            TextView tooltip = new TextView(getContext());
            tooltip.setTextSize(14);
            tooltip.setTextColor(0xff000000);
            tooltip.setText(R.string.story_text_editor_tooltip);
            tooltip.setBackgroundResource(R.drawable.bg_tooltip_down_stories);
            tooltip.setPaddingRelative(Screen.dp(20), Screen.dp(24), Screen.dp(18), Screen.dp(18));
            tooltip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTextEditor();
                }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Top-end placement, 44 dp from the top with 12 dp sides; start and end margins are
            // set too, so right-to-left layouts mirror the position.
            lp.setMargins(Screen.dp(12), Screen.dp(44), Screen.dp(12), 0);
            lp.setMarginStart(Screen.dp(12));
            lp.setMarginEnd(Screen.dp(12));
            lp.gravity = Gravity.TOP | Gravity.END;

            host.addTooltip(tooltip, lp);

            this.tooltip = new HintFader(tooltip);
            this.tooltip.show();
        }
        setEditorTouch(true);
    }

    /**
     * Does nothing until a tooltip has been shown; afterwards each call is passed to the same
     * HintFader.
     */
    public final void hideTooltip() {
        if (tooltip != null) {
            tooltip.hide();
        }
    }
}
