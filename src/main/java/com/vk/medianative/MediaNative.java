/*
 * Loads the native media library once through init() and records in a static flag whether it
 * loaded. EncoderHandler receives the messages whose codes it defines on the looper it was built
 * with and passes each value in arg1 to the callback that was set. The native methods take that
 * handler through a weak reference, together with the encoding parameters, the input and output
 * paths and the codec.
 */
package com.vk.medianative;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * The native media library: the video encoder used by {@link MediaEncoder}. The library ships
 * separately; without it {@link #isLoaded()} is false and the encoder is not offered.
 */
public final class MediaNative {

    /**
     * This stays false until init() loads the library, and it is set back to false when loading
     * fails.
     */
    private static boolean loaded;

    private MediaNative() {
    }

    public static void init(Context context) {
        try {
            System.loadLibrary("vkmedianative");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            loaded = false;
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /** Receives the encoder's messages on its looper and hands them to the callback. */
    public static final class EncoderHandler extends Handler {
        /**
         * For both codes the value travels in the message's arg1.
         */
        public static final int MSG_PROGRESS = 1;
        public static final int MSG_BYTES = 2;

        public interface Callback {
            boolean isReady();

            void release();

            void onProgress(int percent);

            void onBytes(int bytes);

            Bitmap onOverlay();

            ByteBuffer onOverlayBuffer();
        }

        private Callback callback;

        public EncoderHandler(Looper looper) {
            super(looper);
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        public Callback getCallback() {
            return callback;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while no callback is set are dropped.
            if (callback == null) {
                return;
            }
            switch (msg.what) {
                case MSG_PROGRESS:
                    callback.onProgress(msg.arg1);
                    break;
                case MSG_BYTES:
                    callback.onBytes(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Because the handler is passed by WeakReference, holding it does not stop the handler from
     * being collected.
     */
    public static native void nativeVideoEncoderCreate(WeakReference<EncoderHandler> handler, int width, int height,
            int bitrate, float aspectRatio, float scale, float rotation, int mode, String inputPath, String outputPath,
            String codec, boolean hasAudio, boolean fastStart);

    public static native int nativeVideoEncoderDoEncode();

    public static native void nativeVideoEncoderRelease();
}
