package com.vk.camera.focus;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vk.core.util.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles tap-to-focus, focus and metering areas and the focus indicator state
 */
public final class FocusController {
    /**
     * How much size in percent should autofocus area occupy out of preview rect size
     */
    private static final float FOCUS_AREA_PERCENT = 0.05f;
    /**
     * Value that will be used to scale focus areas
     */
    private static final float FOCUS_AREA_SCALE = 1.0f;
    /**
     * Value that will be used to scale metering areas to make them a little different than focus areas
     */
    private static final float METERING_AREA_SCALE = 1.5f;

    /**
     * Delay after which the focus state is reset
     */
    private static final int AFTER_FOCUS_RESET_DELAY = 3 * 1000;

    /**
     * Interface that listens focus events and updates UI based on these events
     */
    private FocusListener listener;
    /**
     * Mirror preview if preview is displayed using front camera
     */
    private boolean mirror;
    /**
     * Object that hosts camera and information about it
     */
    FocusHost host;
    /**
     * Handler that resets focus after a delay
     */
    private Handler handler;

    /**
     * Last computed focus mode
     */
    private String currentFocusMode;
    /**
     * Focus mode that is returned instead of the computed one when set
     */
    private String overrideFocusMode;
    /**
     * If focus areas and metering areas are supported
     */
    private boolean focusAreaSupported, meteringAreaSupported;
    /**
     * If auto exposure or auto white balance locking is supported
     */
    private boolean lockSupported;

    /**
     * Actual camera parameters
     */
    private Camera.Parameters parameters;
    /**
     * Actual view size
     */
    private int viewWidth, viewHeight;
    /**
     * Current orientation of the user interface
     */
    private int displayRotation;
    /**
     * Focus areas which user explicitly set by touching the screen
     */
    private List<Object> focusAreas;
    /**
     * Metering areas which user explicitly set by touching the screen
     */
    private List<Object> meteringAreas;
    /**
     * Maps view coordinates to camera driver coordinates
     */
    private Matrix tapMatrix;
    /**
     * Current autofocus state
     */
    private int focusState = FOCUS_STATE_IDLE;

    /**
     * With null parameters every support flag stays false, so taps set no areas. Delayed resets
     * are handled on cameraLooper.
     */
    public FocusController(final Camera.Parameters initialParameters, final FocusHost host, final boolean isFrontCamera, final Looper cameraLooper) {
        this.handler = new FocusHandler(cameraLooper);
        this.tapMatrix = new Matrix();
        if (initialParameters != null) {
            parameters = initialParameters;
            focusAreaSupported = CameraUtils.hasAutoFocusArea(parameters);
            meteringAreaSupported = CameraUtils.hasMeteringAreas(parameters);
            lockSupported = CameraUtils.isAutoExposureLockSupported(parameters) || CameraUtils.isAutoWhiteBalanceLockSupported(parameters);
        }
        this.host = host;
        mirror = isFrontCamera;
        // The view size is still zero here, so tapMatrix stays identity until setViewSize supplies
        // a size.
        updateTapMatrix();
    }

    /**
     * tapMatrix is set in the constructor, so readiness in practice waits for setListener.
     */
    private boolean isReady() {
        return tapMatrix != null && listener != null;
    }

    public final void setListener(FocusListener listener) {
        this.listener = listener;
    }

    /**
     * Update the size of the view. This size is used to compute autofocus and metering rectangles.
     *
     * @param width  preview width that is available for autofocus
     * @param height preview height that is available for autofocus
     */
    public final void setViewSize(final int width, final int height) {
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width;
            viewHeight = height;
            updateTapMatrix();
        }
    }

    /**
     * Update display rotation. This rotation is used to compute autofocus and metering rectangles.
     *
     * @param displayRotation rotation that is used in UI
     */
    public final void setDisplayRotation(final int displayRotation) {
        this.displayRotation = displayRotation;
        updateTapMatrix();
    }

    private void updateTapMatrix() {
        // A zero size would make the forward matrix singular, so the previous tapMatrix is kept
        // instead.
        if (viewWidth == 0 || viewHeight == 0) return;
        final Matrix matrix = new Matrix();
        CameraUtils.prepareTapFocusMatrix(matrix, mirror, displayRotation, viewWidth, viewHeight);
        // this matrix is used to map touch areas to camera driver coordinates
        matrix.invert(tapMatrix);
    }

    /**
     * Marks the focus as pending if autofocus is in progress, otherwise resets the focus state
     * when the host reports that autofocus is idle.
     */
    public final void restartFocus() {
        if (!isReady()) {
            return;
        }
        final String focusMode = getFocusMode();
        // Infinity, fixed and EDOF modes never run one-shot focus, so they only reset to idle once
        // the host is idle.
        boolean useOneShot = !focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY) && !focusMode.equals(Camera.Parameters.FOCUS_MODE_FIXED) && !focusMode.equals(Camera.Parameters.FOCUS_MODE_EDOF);
        // A focus in progress is marked pending, so its completion resets at once instead of
        // holding the result. Success and fail states fall to the else branch.
        if (useOneShot && focusState != FOCUS_STATE_FOCUS_SUCCESS && focusState != FOCUS_STATE_FOCUS_FAIL) {
            if (focusState == FOCUS_STATE_FOCUSING) {
                focusState = FOCUS_STATE_PENDING;
            } else if (focusState == FOCUS_STATE_IDLE) {
                cancelIdleFocus();
            }
        } else {
            cancelIdleFocus();
        }
    }

    /**
     * Called when autofocus has finished.
     *
     * @param success         whether focusing succeeded
     * @param hasFocusSupport not used
     */
    public final void onAutoFocusComplete(final boolean success, final boolean hasFocusSupport) {
        // A pending focus shows its result and returns to idle right away. A tap-started focus
        // keeps its result and areas until the 3 s reset.
        if (focusState == FOCUS_STATE_PENDING) {
            if (success) focusState = FOCUS_STATE_FOCUS_SUCCESS;
            else focusState = FOCUS_STATE_FOCUS_FAIL;
            updateFocusIndicator();
            cancelIdleFocus();
        } else if (focusState == FOCUS_STATE_FOCUSING) {
            if (success) focusState = FOCUS_STATE_FOCUS_SUCCESS;
            else focusState = FOCUS_STATE_FOCUS_FAIL;
            updateFocusIndicator();
            if (focusAreas != null) {
                handler.sendEmptyMessageDelayed(MSG_RESET_FOCUS, AFTER_FOCUS_RESET_DELAY);
            }
        }
    }

    /**
     * Focus on touch area.
     *
     * @param x abscissa of touched point
     * @param y ordinate of touched point
     */
    public final void onTouchFocus(final int x, final int y) {
        // Taps are ignored while a restarted focus is still completing.
        if (!isReady() || focusState == FOCUS_STATE_PENDING) {
            return;
        }
        if (focusAreas != null) {
            // A previous tap's result is cleared first. resetFocus nulls the area lists, so fresh
            // ones are built below.
            if (focusState == FOCUS_STATE_FOCUSING || focusState == FOCUS_STATE_FOCUS_SUCCESS || focusState == FOCUS_STATE_FOCUS_FAIL) resetFocus();
        }
        // The area side is 5% of the view. For example, 1080 by 1920 gives 54 by 96 px for focus,
        // and metering at 1.5 times gives 81 by 144.
        final int focusAreaRectX = (int) (viewWidth * FOCUS_AREA_PERCENT);
        final int focusAreaRectY = (int) (viewHeight * FOCUS_AREA_PERCENT);
        final int actualViewWidth = viewWidth;
        final int actualViewHeight = viewHeight;
        final Point point = host.toFocusPoint(x, y);
        if (point != null) {
            if (focusAreaSupported) {
                final int pointX = point.x;
                final int pointY = point.y;
                if (focusAreas == null) {
                    focusAreas = new ArrayList<>();
                    // A single area of weight 1 whose rect is overwritten by later taps.
                    focusAreas.add(new Camera.Area(new Rect(), 1));
                }
                computeFocusRect(focusAreaRectX, focusAreaRectY, FOCUS_AREA_SCALE, pointX, pointY, actualViewWidth, actualViewHeight, ((Camera.Area) focusAreas.get(0)).rect);
            }
            if (meteringAreaSupported) {
                final int pointX = point.x;
                final int pointY = point.y;
                if (meteringAreas == null) {
                    meteringAreas = new ArrayList<>();
                    meteringAreas.add(new Camera.Area(new Rect(), 1));
                }
                computeFocusRect(focusAreaRectX, focusAreaRectY, METERING_AREA_SCALE, pointX, pointY, actualViewWidth, actualViewHeight, ((Camera.Area) meteringAreas.get(0)).rect);
            }
        }

        listener.onFocusPointChanged(x, y);
        host.clearPendingFocus();
        // Without focus-area support no autofocus starts; the indicator is refreshed and areas
        // reset after 3 s.
        if (focusAreaSupported) {
            host.startAutoFocus();
            focusState = FOCUS_STATE_FOCUSING;
            updateFocusIndicator();
            handler.removeMessages(MSG_RESET_FOCUS);
        } else {
            updateFocusIndicator();
            handler.removeMessages(MSG_RESET_FOCUS);
            handler.sendEmptyMessageDelayed(MSG_RESET_FOCUS, AFTER_FOCUS_RESET_DELAY);
        }
    }

    /**
     * Notifying the listener and clearing areas need readiness, but cancelling autofocus and
     * returning to idle always happen.
     */
    private void resetFocus() {
        if (isReady()) {
            listener.onFocusReset();
            focusAreas = null;
            meteringAreas = null;
        }
        host.cancelAutoFocus();
        focusState = FOCUS_STATE_IDLE;
        updateFocusIndicator();
        handler.removeMessages(MSG_RESET_FOCUS);
    }

    /**
     * Reset the focus state to idle if the host reports that autofocus is idle
     */
    private void cancelIdleFocus() {
        if (host.isAutoFocusIdle()) {
            focusState = FOCUS_STATE_IDLE;
            handler.removeMessages(MSG_RESET_FOCUS);
        }
    }

    /**
     * Return the override focus mode if set, otherwise <code>Camera.Parameters.FOCUS_MODE_AUTO</code> if supported,
     * else the current focus mode of the camera
     *
     * @return focus mode to use
     */
    public final String getFocusMode() {
        if (overrideFocusMode != null) {
            return overrideFocusMode;
        }
        // The result is stored in currentFocusMode, which updateFocusIndicator checks. An override
        // leaves that field unchanged.
        final List<String> supportedFocusModes = parameters == null ? null : parameters.getSupportedFocusModes();
        final boolean hasFocusAreas = focusAreaSupported && focusAreas != null;
        currentFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        if (parameters != null && !CameraUtils.listContains(currentFocusMode, supportedFocusModes)) {
            if (CameraUtils.listContains(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getSupportedFocusModes())) {
                currentFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            } else {
                currentFocusMode = parameters.getFocusMode();
            }
        }
        return currentFocusMode;
    }

    public final List getFocusAreas() {
        return focusAreas;
    }

    public final List getMeteringAreas() {
        return meteringAreas;
    }

    /**
     * Update focus state based on retrieved autofocus state and focus areas
     */
    private void updateFocusIndicator() {
        if (!isReady()) {
            return;
        }
        if (focusState == FOCUS_STATE_IDLE) {
            if (focusAreas == null) {
                listener.onFocusReset();
            } else {
                listener.onFocusStarted();
            }
        } else if (focusState == FOCUS_STATE_PENDING || focusState == FOCUS_STATE_FOCUSING) {
            listener.onFocusStarted();
        } else if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(currentFocusMode)) {
            listener.onFocusLocked();
        } else if (focusState == FOCUS_STATE_FOCUS_SUCCESS) {
            listener.onFocusLocked();
        } else if (focusState == FOCUS_STATE_FOCUS_FAIL) {
            listener.onFocusFailed();
        }
    }

    /**
     * Compute an area around the touched point, clamped to the view, in camera driver coordinates
     *
     * @param areaWidth         base rectangle width
     * @param areaHeight        base rectangle height
     * @param scale             size scale modifier
     * @param touchX            x of the point in the view coordinates system where user touched
     * @param touchY            y of the point in the view coordinates system where user touched
     * @param viewWidth         actual view width
     * @param viewHeight        actual view height
     * @param resultCameraArea  receives left, top, right, bottom values
     */
    private void computeFocusRect(final int areaWidth, final int areaHeight, final float scale, final int touchX, final int touchY, final int viewWidth,
                                  final int viewHeight, final Rect resultCameraArea) {
        final int drawWidth = (int) (areaWidth * scale);
        final int drawHeight = (int) (areaHeight * scale);
        // The clamp keeps the whole rect inside the view. A touch at (10, 10) with a 54 by 96 area
        // gives left 0 and top 0. The mapped rect is then in driver units; with no rotation or
        // mirror, view x 0 becomes -1000.
        final int left = MathUtils.clamp(touchX - drawWidth / 2, 0, viewWidth - drawWidth);
        final int top = MathUtils.clamp(touchY - drawHeight / 2, 0, viewHeight - drawHeight);
        final RectF rectF = new RectF(left, top, left + drawWidth, top + drawHeight);
        tapMatrix.mapRect(rectF);
        CameraUtils.rectFToRect(rectF, resultCameraArea);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Interface that works with hardware camera to make autofocus behave as expected
     */
    public interface FocusHost {
        /**
         * Convert tap coordinates to the point used for focus and metering areas
         *
         * @param x tap x coordinate
         * @param y tap y coordinate
         * @return focus point, or null
         */
        Point toFocusPoint(int x, int y);

        /**
         * Start autofocus
         */
        void startAutoFocus();

        /**
         * Cancel autofocus method if it is in progress
         */
        void cancelAutoFocus();

        /**
         * Check if autofocus method is in idle state
         * @return if autofocus is idle
         */
        boolean isAutoFocusIdle();

        /**
         * Clear pending focus requests
         */
        void clearPendingFocus();
    }

    private static final int MSG_RESET_FOCUS = 0;

    private static final int FOCUS_STATE_IDLE = 0;
    private static final int FOCUS_STATE_FOCUSING = 1;
    private static final int FOCUS_STATE_PENDING = 2;
    private static final int FOCUS_STATE_FOCUS_SUCCESS = 3;
    private static final int FOCUS_STATE_FOCUS_FAIL = 4;

    private final class FocusHandler extends Handler {
        public FocusHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the camera looper, so reset callbacks reach the listener on that thread.
            if (msg.what == MSG_RESET_FOCUS) resetFocus();
        }
    }
}
