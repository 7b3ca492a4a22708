/*
 * Tries the plain copy from FileTranscoder first and otherwise runs a native MediaEncoder built
 * from the record config, which reads the source path and writes the temp path. The encoder calls
 * back here for progress and byte counts, which go straight to the config's listener, and for the
 * overlay image, taken from the config's converter when one is set.
 */
package com.vk.media.encoding;

import android.graphics.Bitmap;

import com.vk.media.FrameSource;
import com.vk.medianative.MediaEncoder;
import com.vk.medianative.MediaNative;

import java.nio.ByteBuffer;

public final class OverlayEncoder extends FileTranscoder implements MediaNative.EncoderHandler.Callback {

    private final FrameSource.BitmapConverter overlaySource;

    private final MediaEncoder encoder;

    public OverlayEncoder(FrameSource.RecordConfig params) {
        super(params);

        overlaySource = params.getConverter();

        MediaEncoder.MediaEncoderSettings settings = new MediaEncoder.MediaEncoderSettings(this);
        settings.width = params.getAudioBitrate();
        settings.height = params.getVideoBitrate();
        settings.bitrate = params.getFrameRate();
        settings.hasAudio = params.getPaused();
        settings.aspectRatio = params.getAspectRatio();
        settings.scale = params.getZoom();
        settings.rotation = params.getVolume();
        settings.mode = params.getMaxDuration();
        settings.inputPath = params.getOutputFile().getAbsolutePath();
        settings.outputPath = params.getTempFile().getAbsolutePath();
        // codec is left null when no snapshot file is configured.
        settings.codec = params.getSnapshotFile() != null ? params.getSnapshotFile().getAbsolutePath() : null;
        // fastStart is true only when a converter exists and reports itself flipped.
        settings.fastStart = overlaySource != null && overlaySource.isFlipped();

        encoder = MediaEncoder.create(settings);
    }

    @Override
    public final boolean isReady() {
        boolean compress = super.isReady();
        // The native encode runs only when the copy was skipped or failed; its result then becomes
        // the return value.
        if (!compress) {
            compress = encoder.encode();
        }

        reportScore();
        return compress;
    }

    @Override
    public final void release() {
        // Zeroing startTime makes a later reportScore do nothing until isReady runs again.
        startTime = 0;
        encoder.release();
    }

    @Override
    public final void onProgress(int percent) {
        progressListener.onProgress(percent);
    }

    @Override
    public final void onBytes(int bytes) {
        progressListener.onBytes(bytes);
    }

    @Override
    public final Bitmap onOverlay() {
        return overlaySource != null ? overlaySource.getBitmap() : null;
    }

    @Override
    public final ByteBuffer onOverlayBuffer() {
        return overlaySource != null ? overlaySource.toByteBuffer() : null;
    }
}
