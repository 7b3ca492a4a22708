/*
 * Runs the crop and rotate step of the photo editor: it shows the session's source bitmap in a
 * crop view, lets the user rotate it with a fine adjuster or in quarter turns, and lets them pick
 * a fixed aspect ratio. On entry and exit, a background image and animators fade the crop view and
 * slide the bottom panel. Done writes the crop view's state into the session and reports the new
 * bitmap and matrix to the callback. Cancel and back instead restore the session's saved crop and
 * the initial mode before the exit animation. The callback is told the final crop rect only once
 * that animation ends.
 */
package com.vk.attachpicker.avatar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.attachpicker.UiThread2;
import com.vk.attachpicker.editor.PhotoEditor;
import com.vk.attachpicker.util.OrientationLock;
import com.vk.core.simplescreen.Screen2;
import com.vk.core.util.AnimationUtils2;
import com.vk.core.util.BitmapUtils;
import com.vk.core.util.DelayedAction;
import com.vk.crop.AspectRatio;
import com.vk.crop.CropConstants;
import com.vk.crop.CropImageView;
import com.vk.crop.CropOverlay;
import com.vk.crop.CropUtils;
import com.vk.crop.widget.AdjusterView;

import sova.x.R;

import static com.vk.crop.AspectRatio.NONE;
import static com.vk.crop.AspectRatio.RATIO_3X4;
import static com.vk.crop.AspectRatio.RATIO_4X3;
import static com.vk.crop.AspectRatio.SQUARE;

public final class CropScreen extends Screen2
{
    /**
     * Receives mode changes, crop results and the final overlay rect, and supplies the crop rect
     * for a given aspect ratio.
     */
    public interface CropCallback
    {
        void onModeChanged(AspectRatio mode);
        void onCropRectChanged(RectF rect);
        RectF computeCropRect(float aspectRatio);
        void onCropped(Bitmap bitmap, Matrix matrix);
    }

    private final PhotoEditor session;
    CropCallback listener;
    /**
     * Kept as passed, so it may be null, and reported back unchanged by commitCrop when edits are
     * discarded.
     */
    private final AspectRatio initialMode;

    View bottomPanel;
    private TextView rotationLabel;
    private AdjusterView adjuster;
    private ImageView aspectButton;
    private View rotateButton;
    private View cancelButton;
    private View resetLabel;
    private View resetContainer;
    private View doneButton;
    private View bottomBar;
    private View controlsPanel;
    ImageView backgroundView;
    CropImageView cropView;

    /**
     * Ratio currently applied to the crop view; it drives the icon tint and which menu entry is
     * highlighted.
     */
    AspectRatio cropMode = NONE;

    /**
     * Locked in finish during the exit animation and unlocked at the end of the entry animation.
     */
    final OrientationLock activityHelper = new OrientationLock();
    /**
     * Shared by cancel and done, so after either is tapped, further taps of both are ignored while
     * it is pending.
     */
    private final DelayedAction clickThrottle = new DelayedAction(1000L);

    /**
     * Mirrors the enabled state of the action buttons and gates the back key.
     */
    private boolean actionsEnabled = true;
    private int topOffset;

    public CropScreen(PhotoEditor session, CropCallback listener, AspectRatio initialMode)
    {
        this.session = session;
        this.listener = listener;
        this.initialMode = initialMode;
        // A null initial mode falls back to NONE for the working mode only.
        this.cropMode = initialMode != null ? initialMode : NONE;
    }

    @Override public final View createView(LayoutInflater inflater)
    {
        View root = inflater.inflate(R.layout.picker_screen_crop, null);

        backgroundView = (ImageView) root.findViewById(R.id.iv_bg);
        cropView = (CropImageView)root.findViewById(R.id.cv_crop);
        rotationLabel = (TextView)root.findViewById(R.id.tv_rotation);
        adjuster = (AdjusterView)root.findViewById(R.id.av_adjuster);
        aspectButton = (ImageView)root.findViewById(R.id.iv_aspect_ratio);
        rotateButton = root.findViewById(R.id.iv_rotate);
        cancelButton = root.findViewById(R.id.iv_cancel);
        resetLabel = root.findViewById(R.id.tv_reset);
        resetContainer = root.findViewById(R.id.fl_reset);
        doneButton = root.findViewById(R.id.iv_done);
        bottomBar = root.findViewById(R.id.rl_bottom_bar);
        controlsPanel = root.findViewById(R.id.fl_controls_panel);
        bottomPanel = root.findViewById(R.id.ll_bottom_panel);

        // With no saved crop or an identity crop, the reset control starts hidden and the adjuster
        // at zero; otherwise the adjuster is restored to the saved rotation, so reopening shows
        // the previous angle.
        if (session.getCrop() == null || session.getCrop().isIdentity())
        {
            hideResetButton(false);
            resetCrop();
        }
        else
        {
            showResetButton(false);
            adjuster.setCurrentScroll(session.getCrop().getRotationDegrees());
            rotationLabel.setText(String.format("%.1f\u00b0", adjuster.getCurrentRotation()));
        }

        aspectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // The menu is rebuilt on every tap, so the highlight always reflects the current
                // cropMode.
                PopupMenu popup = new PopupMenu(getActivity(), aspectButton);
                addMenuItem(popup, NONE);
                addMenuItem(popup, SQUARE);
                addMenuItem(popup, RATIO_3X4);
                addMenuItem(popup, RATIO_4X3);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override public boolean onMenuItemClick(MenuItem item)
                    {
                        // Item ids are the ratios' indexes set in addMenuItem; an id matching none
                        // of the four leaves cropMode unchanged, but the listener is still
                        // notified.
                        if (item.getItemId() == NONE.index)
                        {
                            cropMode = NONE;
                        }
                        else if (item.getItemId() == SQUARE.index)
                        {
                            cropMode = SQUARE;
                        }
                        else if (item.getItemId() == RATIO_3X4.index)
                        {
                            cropMode = RATIO_3X4;
                        }
                        else if (item.getItemId() == RATIO_4X3.index)
                        {
                            cropMode = RATIO_4X3;
                        }
                        if (listener != null)
                        {
                            listener.onModeChanged(cropMode);
                        }
                        // Applying the animated ratio and the tint is delayed by 32 ms instead of
                        // being done inside the menu callback.
                        UiThread2.postDelayed(new Runnable()
                        {
                            @Override public void run()
                            {
                                cropView.setCropRatio(cropMode.ratio, true);
                                updateIconTint();
                            }
                        }, 32);
                        return true;
                    }
                });

                popup.show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                if (clickThrottle.isPending()) return;
                clickThrottle.schedule();

                // Cancel discards edits: commitCrop reloads the session's saved crop into the view
                // before the exit animation runs.
                commitCrop();
                finish();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                if (clickThrottle.isPending()) return;
                clickThrottle.schedule();

                // The view's crop is reset before reading its state, so the saved state is taken
                // from the settled view.
                cropView.resetCrop();

                // Built before the session's crop is replaced below, from the crop rect the
                // callback computes for the current scaled bitmap's aspect ratio, so it reflects
                // the crop the session held on entry.
                Matrix invertedPreOffset = new Matrix(session.matrixFor(listener.computeCropRect(BitmapUtils.aspectRatio(session.getScaledBitmap()))));

                session.setCrop(cropView.getCropController().getState());
                // The view state holds the transform as shown in the overlay; this maps it back
                // using the overlay's width and origin before the session keeps it.
                CropUtils.undoCropTransform(session.getCrop(), cropView.getCropOverlay().getCropWidth(), cropView.getCropOverlay().getX0(), cropView.getCropOverlay().getY0());
                session.getFilteredBitmap();
                backgroundView.setImageBitmap(session.getScaledBitmap());
                listener.onCropped(session.getScaledBitmap(), invertedPreOffset);

                // finish runs 16 ms later, after the callback has received the new bitmap.
                UiThread2.postDelayed(new Runnable()
                {
                    @Override public void run()
                    {
                        finish();
                    }
                }, 16);

            }
        });

        resetLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Clears rotation and crop in the view, zeroes the adjuster and label, and fades
                // the reset control out.
                cropView.resetRotation();
                cropView.resetCrop();
                cropView.enableAll();
                resetCrop();
                hideResetButton(true);
            }
        });

        adjuster.setScrollListener(new AdjusterView.ScrollListener()
        {
            @Override
            public void onScroll(float scroll)
            {
                // Near-zero scroll shows a plain "0°"; for example scroll 0.05 gives "0°", while
                // larger values show the adjuster's rotation to one decimal place.
                if (Math.abs(scroll) < 0.1F)
                    rotationLabel.setText("0\u00b0");
                else
                    rotationLabel.setText(String.format("%.1f\u00b0", adjuster.getCurrentRotation()));
                cropView.rotateTo(scroll);
            }
        });

        adjuster.setTransparentTouchListener(new View.OnTouchListener()
        {

            @Override public boolean onTouch(View v, MotionEvent event)
            {
                // While the finger moves, only the overlay is enabled and grid lines are shown;
                // any other action, including down, up and cancel, enables everything and hides
                // the lines. Returning false leaves the event unconsumed.
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    cropView.enableOverlay();
                    cropView.setLinesVisible(true);
                }
                else
                {
                    cropView.enableAll();
                    cropView.setLinesVisible(false);
                }
                return false;
            }
        });

        rotateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // A quarter-turn rotation discards the fine adjustment, so the adjuster and label
                // return to zero first.
                resetCrop();
                cropView.rotateLeft();
                cropView.resetCrop();
                cropView.enableAll();
            }
        });

        cropView.setDelegate(new CropImageView.CropListener()
        {
            @Override public void onTouchStateChanged(boolean isIdle)
            {
                // The adjuster accepts touches only while the crop view reports it is idle.
                adjuster.setTouchEnabled(isIdle);
            }

            @Override public void onCropChanged()
            {
                // Any crop change fades the reset control in; repeated calls are dropped while a
                // fade is running.
                showResetButton(true);
            }

            @Override public void onOverlayStateChanged(boolean enabled)
            {
                setActionsEnabled(enabled);
            }
        });

        updateIconTint();

        // The view gets the full source bitmap and saved crop, while the background shows the
        // scaled bitmap used during the transitions.
        cropView.setImage(session.loadSourceBitmap(), session.getCrop(), cropMode, false, true);
        backgroundView.setImageBitmap(session.getScaledBitmap());

        final Activity activity = getActivity();
        // Fade the crop view in and slide the bottom panel up once the layout is ready
        cropView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override public boolean onPreDraw()
            {
                // Removing the listener makes the entry animation run once, on the first pre-draw
                // after layout.
                cropView.getViewTreeObserver().removeOnPreDrawListener(this);

                // Buttons and crop input stay disabled for the 175 ms animation plus its 16 ms
                // start delay, and are re-enabled in onAnimationEnd.
                setActionsEnabled(false);
                cropView.disableAll();

                AnimatorSet set = new AnimatorSet();

                cropView.setAlpha(0);
                bottomPanel.setTranslationY(bottomPanel.getHeight());
                set.playTogether(
                        AnimationUtils2.accelerate(ObjectAnimator.ofFloat(cropView, View.ALPHA, 0, 1)),
                        AnimationUtils2.decelerate(ObjectAnimator.ofFloat(bottomPanel, View.TRANSLATION_Y, bottomPanel.getHeight(), 0))
                );
                set.setDuration(175);
                set.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        activityHelper.unlock(activity);
                        setActionsEnabled(true);
                        cropView.enableAll();
                        backgroundView.setVisibility(View.GONE);
                    }
                });
                set.setStartDelay(16);
                set.start();

                // Returning false cancels this drawing pass; the next frame draws with the
                // starting alpha and offset set above.
                return false;
            }
        });
        return root;
    }

    /**
     * The mode value is treated as a top offset in pixels and added to the standard padding; for
     * example PADDING 16 and mode 24 give a top padding of 40.
     */
    @Override public final void onScreenModeChanged(int newMode)
    {
        topOffset = newMode;
        cropView.getCropOverlay().setTopSidePadding(CropConstants.PADDING + newMode);
        // During finish the background padding is set to match the crop rect, so it must not be
        // overwritten here.
        if (!finishing)
        {
            backgroundView.setPadding(CropConstants.PADDING, CropConstants.PADDING + newMode, CropConstants.PADDING, CropConstants.PADDING);
        }
    }

    /**
     * Back is always consumed; while actions are disabled, for example during an animation, it
     * does nothing. Otherwise it discards edits like cancel and finishes 16 ms later.
     */
    @Override public final boolean handleBackPress()
    {
        if (actionsEnabled)
        {
            commitCrop();
            UiThread2.postDelayed(new Runnable()
            {
                @Override public void run()
                {
                    finish();
                }
            }, 16);
        }
        return true;
    }

    private boolean finishing = false;
    /**
     * Fades the crop view out and slides the panel down, leaving the background image in the crop
     * frame's place.
     */
    @Override public final void finish()
    {
        cropView.resetCrop();

        cropView.disableAll();
        setActionsEnabled(false);
        setActionsEnabled(false);
        cropView.disableAll();

        finishing = true;
        // Captured before the animation and passed to the callback after it ends.
        final RectF cropRect = cropView.getCropOverlay().getCropRect();
        // Padding makes the background image fill exactly the crop rect: for a view 1080 wide
        // whose crop ends at 1000, the right padding is 80.
        backgroundView.setPadding((int)cropRect.left, (int)cropRect.top, (int)(cropView.getMeasuredWidth() - cropRect.right), (int)(cropView.getMeasuredHeight() - cropRect.bottom));

        final Activity activity = getActivity();
        activityHelper.lock(activity);
        backgroundView.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                AnimationUtils2.accelerate(ObjectAnimator.ofFloat(cropView, View.ALPHA, 0)),
                AnimationUtils2.accelerate(ObjectAnimator.ofFloat(bottomPanel, View.TRANSLATION_Y, bottomPanel.getHeight()))
        );
        set.setDuration(175);
        set.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Controls are re-enabled before the screen closes, and the callback gets the rect
                // only after super.finish.
                setActionsEnabled(true);
                cropView.enableAll();
                CropScreen.super.finish();
                listener.onCropRectChanged(cropRect);
            }
        });
        set.start();
    }

    /**
     * Puts the crop view back to the session's saved crop and tells the listener the initial mode,
     * undoing edits made on this screen.
     */
    private void commitCrop()
    {
        cropView.resetCrop();

        // The free ratio is set without animation so the overlay corners can be placed directly at
        // the target rect for the scaled bitmap's aspect ratio.
        cropView.setCropRatio(NONE.ratio, false);
        RectF cropRect = cropView.getCropOverlay().getTargetCropRect(BitmapUtils.aspectRatio(session.getScaledBitmap()));
        CropOverlay.X0.set(cropView.getCropOverlay(), cropRect.left);
        CropOverlay.Y0.set(cropView.getCropOverlay(), cropRect.top);
        CropOverlay.X1.set(cropView.getCropOverlay(), cropRect.right);
        CropOverlay.Y1.set(cropView.getCropOverlay(), cropRect.bottom);

        // The session's crop is copied into the controller and mapped into overlay space with the
        // overlay's width and origin, then the matrix is applied to the view.
        cropView.getCropController().getState().copyFrom(session.getCrop());
        CropUtils.applyCropTransform(cropView.getCropController().getState(), cropView.getCropOverlay().getCropWidth(), cropView.getCropOverlay().getX0(), cropView.getCropOverlay().getY0());
        cropView.getCropController().applyMatrix();
        listener.onModeChanged(initialMode);
    }

    final void updateIconTint()
    {
        // The icon is blue while a fixed ratio is active and dark for the free ratio.
        if (cropMode == NONE)
        {
            aspectButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.picker_dark_icon));
        }
        else
        {
            aspectButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.picker_blue));
        }
    }

    /**
     * Adds one ratio entry whose id and order are the ratio's index; the entry equal to cropMode
     * is coloured blue across its whole label.
     */
    private void addMenuItem(PopupMenu popup, AspectRatio ratio)
    {
        Menu menu = popup.getMenu();
        CharSequence title;
        if (cropMode == ratio)
        {
            SpannableString string = new SpannableString(getString3(ratio.labelRes));
            string.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.picker_blue)), 0, string.length(), 0);
            title = string;
        }
        else
        {
            title = getString3(ratio.labelRes);
        }

        menu.add(Menu.NONE, ratio.index, ratio.index, title);
    }

    /**
     * Enables or disables the rotate, cancel, reset and done controls together and records the
     * state for handleBackPress.
     */
    public final void setActionsEnabled(boolean show)
    {
        rotateButton.setEnabled(show);
        cancelButton.setEnabled(show);
        resetLabel.setEnabled(show);
        doneButton.setEnabled(show);

        actionsEnabled = show;
    }

    /**
     * Zeroes only the adjuster and its label; the crop view itself is not changed here.
     */
    private void resetCrop()
    {
        rotationLabel.setText("0\u00b0");
        adjuster.setCurrentScroll(0);
    }

    /**
     * Non-null while a fade of the reset control runs; showResetButton and hideResetButton return
     * early while it is set, so a second request during a fade is dropped.
     */
    private ObjectAnimator resetAnimator;
    private void showResetButton(boolean animated)
    {
        if (resetAnimator != null)
            return;

        if (animated)
        {
            // Made visible before fading in, since the hidden state leaves it invisible.
            resetContainer.setVisibility(View.VISIBLE);
            ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(resetContainer, View.ALPHA, 1);
            fadeInAnimator.setDuration(200);
            fadeInAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    resetAnimator = null;
                }
            });
            fadeInAnimator.start();
            resetAnimator = fadeInAnimator;
        }
        else
        {
            // Immediate show sets full alpha, so a later fade-in starts from a visible state.
            resetContainer.setAlpha(1);
            resetContainer.setVisibility(View.VISIBLE);
            resetAnimator = null;
        }
    }

    private void hideResetButton(boolean animated)
    {
        if (resetAnimator != null)
            return;

        if (animated)
        {
            // Kept visible while fading so the fade can be seen, and set invisible only when it
            // ends.
            resetContainer.setVisibility(View.VISIBLE);
            ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(resetContainer, View.ALPHA, 0);
            fadeInAnimator.setDuration(200);
            fadeInAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    resetContainer.setVisibility(View.INVISIBLE);
                    resetAnimator = null;
                }
            });
            fadeInAnimator.start();
            resetAnimator = fadeInAnimator;
        }
        else
        {
            // Immediate hide sets alpha to zero as well, so a later animated show fades in from
            // transparent.
            resetContainer.setAlpha(0);
            resetContainer.setVisibility(View.INVISIBLE);
            resetAnimator = null;
        }
    }
}
