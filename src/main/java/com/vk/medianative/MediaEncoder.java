/*
 * Configures and drives a native video encoder from Java settings. create copies a settings object
 * into one native create call, passing a weak reference to an EncoderHandler bound to a looper so
 * native events reach the callback on that thread; encode and release then act on the native side.
 */
package com.vk.medianative;

import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MediaEncoder {

    public static class MediaEncoderSettings {

        /**
         * Receives encoder events through the EncoderHandler that create attaches it to.
         */
        public final MediaNative.EncoderHandler.Callback callback;
        // size
        public int width, height;
        // aspect
        public float aspectRatio = 9.0f / 16.0f;
        public float scale = 1.0f;
        // bitrate
        public int bitrate;
        // video adjust
        public float rotation = 0f;
        public int mode = 0;
        // path
        public String inputPath, outputPath;
        // codec
        public String codec;

        public boolean hasAudio = false;

        public boolean fastStart = false;

        public MediaEncoderSettings(MediaNative.EncoderHandler.Callback callback) {
            this.callback = callback;
        }
    }

    public static MediaEncoder create(MediaEncoderSettings settings) {
        MediaEncoder encoder = new MediaEncoder();
        encoder.handler.setCallback(settings.callback);

        // The aspect ratio is rounded to three decimals with a US locale so the separator is a
        // dot; the default 9/16 = 0.5625 becomes 0.563.
        MediaNative.nativeVideoEncoderCreate(
                new WeakReference<MediaNative.EncoderHandler>(encoder.handler),
                settings.width, settings.height, settings.bitrate,
                Float.valueOf(String.format(Locale.US, "%.3f", settings.aspectRatio)), settings.scale, settings.rotation,
                settings.mode,
                settings.inputPath, settings.outputPath,
                settings.codec,
                settings.hasAudio,
                settings.fastStart
        );

        return encoder;
    }

    // handler
    private MediaNative.EncoderHandler handler;

    public MediaEncoder() {
        Looper looper;
        // Prefers the calling thread's looper so callbacks arrive on the caller's thread, falling
        // back to the main looper.
        if ((looper = Looper.myLooper()) != null) {
            handler = new MediaNative.EncoderHandler(looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new MediaNative.EncoderHandler(looper);
        }
    }

    public boolean encode() {
        // Returns true only when the native encoder reports status 0.
        return MediaNative.nativeVideoEncoderDoEncode() == 0;
    }

    public void release() {
        MediaNative.nativeVideoEncoderRelease();
    }
}
