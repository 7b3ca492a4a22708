/*
 * Helpers for QR codes with the camera and the ZXing library: they tune camera parameters for
 * scanning, draw a QR code into a bitmap, and decode one preview frame. configureCamera edits one
 * parameters object step by step (preview size, scene mode, stabilization, metering, zoom) and
 * applies it once at the end. chooseModeIfNecessary, chooseValue and chooseZoom are used only by
 * that method. decodeFrame reads only a centered square of the frame, with one static reader and
 * hint map shared across calls.
 */
package com.vk.media.camera.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class QrUtils {

    public interface ResultListener {
        void onResult(String text);
    }

    private static final String TAG = "b";

    private static final BarcodeFormat QR_FORMAT = BarcodeFormat.QR_CODE;
    /**
     * Restricts decoding to QR codes, so the reader does not try other barcode formats.
     */
    private static final Map<DecodeHintType, Object> DECODE_HINTS = new EnumMap<>(DecodeHintType.class);
    private static final MultiFormatReader reader = new MultiFormatReader();

    static {
        DECODE_HINTS.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(QR_FORMAT));
    }

    public static void configureCamera(Camera camera) {
        try {
            final Camera.Parameters parameters = camera.getParameters();

            // Используем сниженное разрешение камеры
            Camera.Size pictureSize = null;
            // Takes the first size that is exactly 640 wide and, failing that, the widest size
            // under 640. Example: sizes 1280x720, 480x360 and 320x240 give 480x360. If every size
            // is wider than 640, the preview size stays unchanged.
            for (Camera.Size currentSize : parameters.getSupportedPreviewSizes()) {
                if (currentSize.width == 640) {
                    pictureSize = currentSize;
                    break;
                } else if (currentSize.width < 640) {
                    if (pictureSize == null || pictureSize.width < currentSize.width) {
                        pictureSize = currentSize;
                    }
                }
            }
            if (pictureSize != null) {
                parameters.setPreviewSize(pictureSize.width, pictureSize.height);
            }

            // Пытаемся переключиться в режим сканера
            chooseModeIfNecessary(parameters, Camera.Parameters.SCENE_MODE_BARCODE);

            // Включим стабилизацию
            if (parameters.isVideoStabilizationSupported() && !parameters.getVideoStabilization()) {
                parameters.setVideoStabilization(true);
            }

            // Если можно, замеряем экспозицию по центру кадра
            if (parameters.getMaxNumMeteringAreas() > 0) {
                // Camera areas use coordinates from -1000 to 1000 on each axis, so this rectangle
                // covers the central 40% of the width and of the height, with weight 1.
                parameters.setMeteringAreas(Collections.singletonList(new Camera.Area(new Rect(-400, -400, 400, 400), 1)));
            }

            // Установим зум
            if (parameters.isZoomSupported()) {
                // Aims at 2x zoom. A null result means the ratio list could not be used, and the
                // zoom stays as it is.
                final Integer zoom = chooseZoom(parameters, 2.0);
                if (zoom != null && parameters.getZoom() != zoom) {
                    parameters.setZoom(zoom);
                }
            }

            // Nothing reaches the camera until this call. An exception in any earlier step skips
            // it and is only logged.
            camera.setParameters(parameters);
        } catch (Exception e) {
            Log.e(TAG, "Error setting camera parameters!", e);
        }
    }

    private static void chooseModeIfNecessary(Camera.Parameters parameters, String desiredValue) {
        final String selectedValue = parameters.getSceneMode();
        if (desiredValue.equals(selectedValue)) {
            // Уже в нужном режиме
            return;
        }
        final Collection<String> supportedValues = parameters.getSupportedSceneModes();
        // Returns null both when the mode is missing from the list and when the camera reports no
        // scene modes at all.
        final String chosenValue = chooseValue(new String[] {desiredValue}, supportedValues);
        if (chosenValue == null) {
            return; // в параметрах такой режим не поддерживается
        }
        parameters.setSceneMode(chosenValue);
    }

    private static String chooseValue(String[] preferredValues,
                                      Collection<String> rawSupportedValues) {
        if (rawSupportedValues != null) {
            // Preferred values are tried in order, so the first supported one wins.
            for (String preferredValue : preferredValues) {
                if (rawSupportedValues.contains(preferredValue)) {
                    return preferredValue;
                }
            }
        }
        return null;
    }

    public static Bitmap encodeQr(String data) {
        Bitmap bitmap = null;
        try {
            final HashMap<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.MARGIN, 0);
            // Margin 0 leaves no quiet zone, so the code fills the whole 180x180 matrix.
            final BitMatrix bitMatrix = new QRCodeWriter().encode(data, QR_FORMAT, 180, 180, hints);

            final int[] pixels = new int[bitMatrix.getWidth() * bitMatrix.getHeight()];
            bitmap = Bitmap.createBitmap(bitMatrix.getWidth(), bitMatrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < bitMatrix.getHeight(); y++) {
                for (int x = 0; x < bitMatrix.getWidth(); x++) {
                    // Pixels are stored row by row, so pixel (x, y) sits at y * width + x. Set
                    // modules become black and all others white.
                    pixels[y * bitmap.getWidth() + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            bitmap.setPixels(pixels, 0, bitMatrix.getWidth(), 0, 0, bitMatrix.getWidth(), bitMatrix.getHeight());
        } catch (Throwable e) {
            Log.e(TAG, "can't encode qr " + e);
        }

        // Returns null when encoding or drawing failed, because the exception is logged and
        // swallowed.
        return bitmap;
    }

    public static String decodeFrame(byte[] frameData, int frameWidth, int frameHeight) {
        // The scan square is 70% of the shorter side and is centered. Example: a 640x480 frame
        // gives a 336x336 square at left 152, top 72.
        final int parametersWidth = Math.round(Math.min(frameWidth, frameHeight) * 0.7f); // ширина фрейма в котором проверяется qr это 70% от меньшей стороны
        final int parametersHeight = Math.round(Math.min(frameWidth, frameHeight) * 0.7f);
        final int parametersLeft = (frameWidth - parametersWidth) / 2;
        final int parametersTop = (frameHeight - parametersHeight) / 2;

        // Only luminance is read, from the first width*height bytes of a YUV frame, and the image
        // is not flipped horizontally.
        final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frameData, frameWidth, frameHeight, parametersLeft, parametersTop, parametersWidth, parametersHeight, false);
        final HybridBinarizer binarizer = new HybridBinarizer(source);
        final BinaryBitmap bitmap = new BinaryBitmap(binarizer);
        Result result = null;
        try {
            // ReaderException covers a missing code as well as checksum and format errors, and
            // every one of these becomes a null result.
            result = reader.decode(bitmap, DECODE_HINTS);
        } catch (ReaderException ignored) {
            // QR-код в кадре не найден
        }
        if (result != null) {
            return result.getText();
        }
        return null;
    }

    /**
     * Подбираем индекс зума, ближайший к нужному
     * @param targetZoom наш зум в разах
     */
    private static Integer chooseZoom(Camera.Parameters params, double targetZoom) {
        final List<Integer> zoomRatios = params.getZoomRatios();
        // getMaxZoom returns the highest zoom index, so the number of indices is one more. The
        // ratios are used only if their count matches that number.
        final int maxZoom = params.getMaxZoom() + 1;

        if (zoomRatios != null && !zoomRatios.isEmpty() && zoomRatios.size() == maxZoom) {
            // Ratios are in hundredths, so 2.0x becomes 200. Example: ratios 100, 150, 200 and 250
            // give index 2. On a tie the earlier index stays, because only a strictly smaller
            // difference replaces it.
            final double targetZoomRatio = targetZoom * 100.0;
            int chosenIndex = 0;
            double diff = Double.POSITIVE_INFINITY;
            for (int i = 0; i < zoomRatios.size(); i++) {
                final int ratio = zoomRatios.get(i);
                double newDiff = Math.abs(ratio - targetZoomRatio);
                if (newDiff < diff) {
                    chosenIndex = i;
                    diff = newDiff;
                }
            }
            return chosenIndex;
        }

        return null;
    }
}
