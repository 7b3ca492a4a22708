/*
 * A full-screen drawing screen that turns a freehand drawing into a graffiti image and returns it
 * to the caller as a pending attachment. The color selector, eraser, width popup and undo all act
 * on the DrawingView, and each finished stroke or undo enables undo and send only while the
 * history is non-empty. Send crops the drawing to its stroke bounds, scales and renders it into
 * resultBitmap, and shows it in a result overlay; confirming there writes a temporary PNG and
 * finishes with RESULT_OK. A device orientation listener rotates the controls and the overlay, and
 * the overridden finish closes the overlay, asks for confirmation, or exits, in that order.
 */
package com.vk.attachpicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.attachpicker.drawing.BrushColors;
import com.vk.attachpicker.drawing.DrawingRenderer;
import com.vk.attachpicker.drawing.DrawingState;
import com.vk.attachpicker.drawing.DrawingView;
import com.vk.attachpicker.util.BitmapUtils;
import com.vk.attachpicker.util.ViewUtils;
import com.vk.attachpicker.widget.ColorSelectorView;
import com.vk.attachpicker.widget.RotateLayout;
import com.vk.attachpicker.widget.WidthPickerPopup;
import com.vk.core.files.FileUtils;
import com.vk.core.util.DelayedAction;
import com.vk.core.util.Screen;
import com.vk.imageloader.ImageLoader;
import com.vk.imageloader.view.VKImageView;
import com.vk.permission.PermissionHelper;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import sova.x.AlertDialogs;
import sova.x.R;
import sova.x.VKActivity;
import sova.x.attachments.PendingGraffitiAttachment;
import sova.x.upload.UploadManager;

public class GraffitiActivity extends VKActivity {
    /**
     * Opens a 300 ms window in finish(); any further finish() call while it is pending is ignored,
     * so a double tap cannot both hide the overlay and open the exit dialog.
     */
    private final DelayedAction throttle = new DelayedAction(300L);
    /**
     * Main-thread handler that debounces rotateRunnable, so views are only touched on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Applies the current angle: the overlay is counter-rotated and the toolbar icons rotated to
     * match the device. It reads angle when it runs, not when it was posted, so only the latest
     * orientation is applied.
     */
    private final Runnable rotateRunnable = new Runnable() {
        @Override
        public final void run() {
            resultContainer.setAngle(-angle);
            cancelButton.animate().rotation((float) angle).start();
            sendButton.animate().rotation((float) angle).start();
            widthButton.animate().rotation((float) angle).start();
            undoButton.animate().rotation((float) angle).start();
            eraserButton.animate().rotation((float) angle).start();
            // Before the header is laid out the widths are 0 and the centering offsets below would
            // be meaningless, so the header is left alone.
            if (avatarView.getWidth() <= 0 || usernameView.getWidth() <= 0) {
                return;
            }
            // angle is one of 0, 90, -90 or -180; 0 and -180 are upright or upside down, where the
            // header goes back to its normal row layout.
            if (angle % 180 == 0) {
                avatarView.animate().rotation((float) angle).translationX(0f).start();
                usernameView.animate().translationX(0f).alpha(1f).start();
                return;
            }
            // When sideways, both views are shifted so their centers meet the inner container's
            // center. For example, with an inner width of 400 and an avatar at left 16 with width
            // 48, the offset is 200 - 40 = 160; the username fades out so only the rotated avatar
            // stays visible.
            float avatarOffset = (float) (userContainerInner.getWidth() / 2 - (avatarView.getLeft() + avatarView.getWidth() / 2));
            float usernameOffset = (float) (userContainerInner.getWidth() / 2 - (usernameView.getLeft() + usernameView.getWidth() / 2));
            avatarView.animate().rotation((float) angle).translationX(avatarOffset).start();
            usernameView.animate().translationX(usernameOffset).alpha(0f).start();
        }
    };
    private FrameLayout drawingContainer;
    private DrawingView drawingView;
    private ColorSelectorView colorSelector;
    private ImageView widthButton;
    private View cancelButton;
    private View sendButton;
    private View undoButton;
    private ImageView eraserButton;
    private RotateLayout resultContainer;
    private View previewContainer;
    private View graffitiContainer;
    private VKImageView previewImage;
    private TextView sendButtonText;

    private FrameLayout userContainer;
    private LinearLayout userContainerInner;
    private ImageView avatarView;
    private TextView usernameView;
    private String title;
    private String avatarUrl;

    private OrientationEventListener orientationListener;
    /**
     * Signed UI rotation in degrees, set by the orientation listener and read by rotateRunnable
     * and by send.
     */
    private int angle;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_activity_graffiti);
        // A null title hides the user header further down.
        title = getIntent().getStringExtra("graffiti_title");
        avatarUrl = getIntent().getStringExtra("graffiti_avatar");
        orientationListener = new OrientationEventListener(this) {
            @Override
            public final void onOrientationChanged(int orientation) {
                // Snaps the raw sensor degrees to the nearest quarter turn relative to the
                // display. Negative values, including the listener's unknown-orientation value,
                // are dropped. For example, 100 has remainder 10 and becomes 90, then -90. 300
                // becomes 270, wraps to -90, then 90. 350 rounds up to 360, which wraps to 0.
                orientation -= sova.x.ViewUtils.getDisplayRotation(GraffitiActivity.this);
                if (orientation < 0) return;
                int remainder = orientation % 90;
                if (remainder < 45) {
                    orientation = orientation - remainder;
                } else {
                    orientation = 90 + (orientation - remainder);
                }
                orientation = orientation % 360;
                if (orientation > 180) {
                    orientation += -360;
                }
                orientation *= -1;
                // Only a real change re-posts the runnable, restarting its 300 ms delay; angle is
                // stored after the check so the comparison uses the previous value.
                if (orientation != angle) {
                    handler.removeCallbacks(rotateRunnable);
                    handler.postDelayed(rotateRunnable, 300);
                }
                angle = orientation;
            }
        };
        drawingContainer = (FrameLayout) findViewById(R.id.fl_drawing_container);
        drawingView = (DrawingView) findViewById(R.id.dv_drawing);
        drawingView.setTouchEnabled(true);
        drawingView.setFixTouchPosition(false);
        colorSelector = (ColorSelectorView) findViewById(R.id.ccv_drawing_color_selector);
        widthButton = (ImageView) findViewById(R.id.iv_drawing_width);
        cancelButton = findViewById(R.id.iv_drawing_cancel);
        sendButton = findViewById(R.id.iv_send);
        undoButton = findViewById(R.id.iv_drawing_undo);
        eraserButton = (ImageView) findViewById(R.id.iv_drawing_eraser);
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Switches the brush to type 0 and clears the selected color, then highlights the
                // eraser; picking a color below undoes both.
                drawingView.setBrushType(0);
                colorSelector.setSelectedColor(0);
                eraserButton.setColorFilter(ContextCompat.getColor(GraffitiActivity.this, R.color.picker_blue));
            }
        });
        widthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The popup receives the index of the current multiplier and returns an index into
                // DrawingState.WIDTH_MULTIPLIERS.
                WidthPickerPopup.show(widthButton, colorSelector.getSelectedColor(), DrawingState.indexOfWidth(drawingView.getWidthMultiplier()),
                        new WidthPickerPopup.OnWidthSelectedListener() {
                            @Override
                            public final void onWidthSelected(int width) {
                                drawingView.setWidthMultiplier(DrawingState.WIDTH_MULTIPLIERS[width]);
                            }
                        });
            }
        });
        colorSelector.setOnColorSelectedListener(new ColorSelectorView.OnColorSelectedListener() {
            int color = BrushColors.COLORS[0];
            int brushType = 1;

            @Override
            public final void onColorSelected(int color) {
                drawingView.setColor(color);
                // Every color pick restores brush type 1 and dims the eraser icon back to normal.
                drawingView.setBrushType(brushType);
                colorSelector.setSelectedColor(color);
                eraserButton.setColorFilter(ContextCompat.getColor(GraffitiActivity.this, R.color.picker_dark_icon));
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                drawingView.undo();
                // Undo can empty the history, which disables both undo and send until the next
                // stroke ends.
                undoButton.setEnabled(drawingView.getHistorySize() > 0);
                sendButton.setEnabled(drawingView.getHistorySize() > 0);
            }
        });
        undoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                // A long press clears the whole drawing at once, so both buttons are disabled
                // without checking the history.
                drawingView.clear();
                undoButton.setEnabled(false);
                sendButton.setEnabled(false);
                return true;
            }
        });
        drawingView.setOnMotionEventListener(new DrawingView.MotionEventListener() {
            @Override
            public final void onMotionEnd() {
                undoButton.setEnabled(drawingView.getHistorySize() > 0);
                sendButton.setEnabled(drawingView.getHistorySize() > 0);
            }

            @Override
            public final void onMotionStart() {
            }
        });
        // A new canvas has no strokes, so nothing can be undone or sent yet.
        undoButton.setEnabled(false);
        sendButton.setEnabled(false);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // An empty drawing leaves resultBitmap unchanged and shows no overlay.
                if (drawingView.isEmpty()) {
                    return;
                }
                float maxWidth = (float) drawingView.getMeasuredWidth();
                float maxHeight = (float) drawingView.getMeasuredHeight();
                DrawingState state = drawingView.getDrawingStateCopy();
                Path path = state.getPath();
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                // Pads the path bounds by half the brush width plus 1 dp so stroke edges are not
                // cut, then clamps them to the view. For example, a brush width of 10 with 1 dp at
                // 2 px gives (int)(5 + 2) = 7 px on each side.
                int offset = (int) (state.getBrushWidth() / 2f + Screen.dp(1));
                bounds.left -= offset;
                bounds.top -= offset;
                bounds.right += offset;
                bounds.bottom += offset;
                if (bounds.left < 0f) {
                    bounds.left = 0f;
                }
                if (bounds.top < 0f) {
                    bounds.top = 0f;
                }
                if (bounds.right > maxWidth) {
                    bounds.right = maxWidth;
                }
                if (bounds.bottom > maxHeight) {
                    bounds.bottom = maxHeight;
                }
                // Moves the crop's top-left corner to the origin, so the scale below, centered at
                // (0, 0), maps the crop exactly onto the bitmap.
                state.translate(-bounds.left, -bounds.top);
                float width = bounds.width();
                float height = bounds.height();
                float MAX_SCALE = 2f;
                // Enlarges to fit the view but never more than 2x. For example, a 300x200 crop in
                // a 1080x1500 view gives min(3.6, 7.5) = 3.6, capped at 2, so the result is
                // 600x400. A 1000x500 crop gives 1.08 and 1080x540, which the 720 limit reduces by
                // 0.667 to 720x360 at scale 0.72.
                float scale = Math.min(MAX_SCALE, Math.min(maxWidth / bounds.width(), maxHeight / bounds.height()));
                float newWidth = width * scale;
                float newHeight = height * scale;
                // the longer side of the result may not exceed 720 px
                if (newWidth > 720f || newHeight > 720f) {
                    float factor = 720f / Math.max(newWidth, newHeight);
                    scale *= factor;
                    newWidth *= factor;
                    newHeight *= factor;
                }
                state.scale(scale, 0, 0);
                resultBitmap = Bitmap.createBitmap((int) newWidth, (int) newHeight, Bitmap.Config.ARGB_4444);
                DrawingRenderer renderer = new DrawingRenderer(resultBitmap);
                renderer.render(state);
                // The drawing is rotated by the negative of the device angle, so it comes out
                // upright for the way the user is holding the phone.
                if (angle != 0) {
                    resultBitmap = BitmapUtils.rotate(resultBitmap, -angle, false);
                }
                // The preview's aspect ratio is clamped to 0.8..1.8, so very tall or very wide
                // results still fit; the bitmap itself keeps its true size.
                previewImage.setAspectRatio(Math.min(1.8f, Math.max(0.8f, com.vk.core.util.BitmapUtils.aspectRatio(resultBitmap))));
                previewImage.setImageBitmap(resultBitmap);
                // Fades the overlay in from transparent, and clears any listener left by finish()
                // so a leftover hide-on-end callback cannot run.
                resultContainer.setAlpha(0f);
                resultContainer.setVisibility(View.VISIBLE);
                resultContainer.animate().alpha(1f).setListener(null).setDuration(200).start();
            }
        });
        resultContainer = (RotateLayout) findViewById(R.id.rl_result_container);
        previewContainer = findViewById(R.id.fl_graffiti_preview);
        graffitiContainer = findViewById(R.id.fl_graffiti_container);
        previewImage = (VKImageView) findViewById(R.id.iv_preview);
        sendButtonText = (TextView) findViewById(R.id.tv_send_button);
        // The overlay stays hidden until send renders a result.
        resultContainer.setVisibility(View.INVISIBLE);
        // Dims the drawing behind the overlay, while the preview area itself stays transparent.
        resultContainer.setBackgroundColor(0x66000000);
        previewContainer.setBackgroundColor(0x00000000);
        previewImage.setMaxHeight(Screen.size() - Screen.dp(128));
        previewImage.setMaxWidth(Screen.size() - Screen.dp(32));
        // A clickable image consumes its own clicks, so tapping the preview does not reach
        // previewContainer's close handler.
        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // ignore all clicks
            }
        });
        // Tapping around the preview goes through the overridden finish(), which only hides the
        // overlay.
        previewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });
        sendButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (resultBitmap != null) {
                    // Writing the temporary PNG runs only after the storage permission is granted.
                    PermissionHelper.INSTANCE.requestPermissionsWithFragment(
                            GraffitiActivity.this, PermissionHelper.INSTANCE.getExternalStoragePermissions(),
                            R.string.permissions_storage, R.string.permissions_storage,
                            new Function0<Unit>() {
                                @Override
                                public Unit invoke() {
                                    try {
                                        File graffitiFile = FileUtils.createTempFile();
                                        FileOutputStream fos = new FileOutputStream(graffitiFile);
                                        resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                        fos.close();
                                        // Invalidates any cached image for this file's URI, so the
                                        // new contents are shown.
                                        ImageLoader.invalidate(Uri.fromFile(graffitiFile));
                                        Intent data = new Intent();
                                        // The attachment gets a fresh upload id and the final
                                        // bitmap's size, after rotation, along with the file path.
                                        data.putExtra("result_new_graffiti", new PendingGraffitiAttachment(
                                                UploadManager.nextId(), 0, graffitiFile.getAbsolutePath(),
                                                resultBitmap.getWidth(), resultBitmap.getHeight(), null));
                                        setResult(RESULT_OK, data);
                                        // Calls the base finish, skipping this class's override,
                                        // which would otherwise hide the overlay or ask for
                                        // confirmation instead of closing.
                                        GraffitiActivity.super.finish();
                                    } catch (Exception e) {
                                        // On any save failure, a toast is shown and the activity
                                        // stays open with the overlay visible.
                                        Toast.makeText(GraffitiActivity.this, R.string.picker_graffiti_save_result, Toast.LENGTH_SHORT).show();
                                    }
                                    return Unit.INSTANCE;
                                }
                            }, null);
                }
            }
        });
        userContainer = (FrameLayout) findViewById(R.id.fl_user_container);
        userContainerInner = (LinearLayout) findViewById(R.id.ll_user_container_inner);
        avatarView = (ImageView) userContainerInner.findViewById(R.id.iv_avatar);
        usernameView = (TextView) userContainerInner.findViewById(R.id.tv_username);
        // The avatar is loaded whenever a title exists; if loading fails, the avatar view is left
        // unchanged.
        if (title != null) {
            ImageLoader.loadBitmap(avatarUrl).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<Bitmap>() {
                @Override
                public final void accept(Bitmap bitmap) {
                    avatarView.setImageBitmap(bitmap);
                }
            }, new Consumer<Throwable>() {
                @Override
                public final void accept(Throwable throwable) {
                    // loading errors are ignored
                }
            });
            usernameView.setText(title);
            // Waits for the header to be measured, then pushes the drawing area below it by the
            // header's height.
            ViewUtils.runWhenPreDraw(userContainer, new Runnable() {
                @Override
                public final void run() {
                    ((FrameLayout.LayoutParams) drawingContainer.getLayoutParams()).topMargin = userContainer.getMeasuredHeight();
                    drawingContainer.requestLayout();
                }
            });
        } else {
            ((FrameLayout.LayoutParams) drawingContainer.getLayoutParams()).topMargin = 0;
            userContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Orientation updates are received only while the activity is resumed.
        orientationListener.enable();
    }

    @Override
    public void onPause() {
        super.onPause();
        orientationListener.disable();
    }

    /**
     * Holds the last rendered graffiti; send sets it and the send-text click reads it, and it
     * stays null until the first send.
     */
    Bitmap resultBitmap;

    /**
     * Back, cancel and taps outside the preview all end up here.
     */
    @Override
    public void finish() {
        if (throttle.isPending()) return;
        throttle.schedule();
        // While it is visible, closing only hides the overlay, and the activity stays
        // open.
        if (resultContainer.getVisibility() == View.VISIBLE) {
            resultContainer.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animation) {
                    resultContainer.setVisibility(View.INVISIBLE);
                }
            }).setDuration(200).start();
            return;
        }
        // Drawn work is only discarded after confirmation, and the Yes button calls the base
        // finish so this check is not repeated.
        if (!drawingView.isEmpty()) {
            AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(this);
            builder.setTitle(R.string.confirm);
            builder.setMessage(R.string.picker_editor_exit_confirm);
            builder.setPositiveButton(R.string.picker_yes, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    GraffitiActivity.super.finish();
                }
            });
            builder.setNegativeButton(R.string.picker_no, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return;
        }
        super.finish();
    }
}
