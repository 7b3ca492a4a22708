/*
 * Runs one story video transcode on a background executor and reports the outcome on the main
 * thread. encode creates an encoder that owns a new output file, copies the Parameters into a
 * FrameSource.RecordConfig, runs an OverlayEncoder and then posts onSuccess, onError or
 * onCancelled, clearing the controller's encoder parameters before each of these. The returned
 * EncodingHandle shares the cancelled flag and the currentEncoder reference with the worker, so
 * cancel can release a running transcode and stop later reports. Parameters holds the settings and
 * can be serialized; its in-memory overlay is written out as a PNG file for that.
 */
package com.vk.stories.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.core.files.FileUtils;
import com.vk.core.serialize.Serializer;
import com.vk.core.thread.ThreadPools;
import com.vk.core.util.BitmapUtils;
import com.vk.core.util.MainThread2;
import com.vk.media.FrameSource;
import com.vk.media.encoding.FileTranscoder;
import com.vk.media.encoding.OverlayEncoder;
import com.vk.stories.BitmapHolder;
import com.vk.stories.StoriesController;
import com.vk.stories.StoryOverlayRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class StoriesVideoEncoder implements FileTranscoder.ProgressListener {

    /**
     * Called on the main thread; when null, every result and progress value is dropped.
     */
    @Nullable
    final EncodingListener listener;
    @NonNull
    final File outputFile;
    @NonNull
    private final Executor executor = ThreadPools.asyncTaskExecutor;
    /**
     * Set by EncodingHandle.cancel from any thread and read by the worker and by the progress
     * callbacks to stop reporting.
     */
    final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Holds the FrameSource only while it runs, so cancel can release it; it is null before the
     * run and after the finally block.
     */
    final AtomicReference<FrameSource> currentEncoder = new AtomicReference<>();

    private StoriesVideoEncoder(@Nullable final EncodingListener listener, boolean preCache) {
        this.listener = listener;
        outputFile = FileUtils.newVideoFile();

        // Create the output file up front and refresh its modification time
        File out = outputFile;
        final long now = System.currentTimeMillis();
        // Any exception while creating the file or setting its time is ignored, and construction
        // still succeeds.
        try {
            if (!out.exists()) {
                new FileOutputStream(out).close();
            }
            out.setLastModified(now);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onProgress(final int progress) {
        // Progress is moved to the main thread and dropped once cancelled; a post queued before
        // the cancel still reaches the listener.
        if (cancelled.get())
            return;
        MainThread2.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onProgress(progress);
            }
        });
    }

    @Override public final void onBytes(final int bytes) {
        // Byte counts go to onPreparingProgress under the same cancel check and main-thread rule
        // as onProgress.
        if (cancelled.get())
            return;
        MainThread2.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPreparingProgress(bytes);
            }
        });
    }

    /**
     * Returns the handle at once while the work runs on the async executor, so cancel can act
     * before or during the run.
     */
    public static EncodingHandle encode(@NonNull final Parameters parameters, @Nullable final EncodingListener listener) {
        final StoriesVideoEncoder encoder = new StoriesVideoEncoder(listener, false);
        encoder.executor.execute(new Runnable() {
            @Override
            public final void run() {
                // A cancel that lands before the task starts is reported here, because there is no
                // running encoder yet for cancel to release.
                if (encoder.cancelled.get()) {
                    MainThread2.post(new Runnable() {
                        @Override
                        public final void run() {
                            StoriesController.setEncoderParameters(null);
                            if (encoder.listener != null) encoder.listener.onCancelled();
                        }
                    });
                    return;
                }

                final long start = SystemClock.uptimeMillis();
                FrameSource transcoder = null;
                try {
                    // The config receives this encoder, which implements the onProgress and
                    // onBytes callbacks.
                    FrameSource.RecordConfig config = new FrameSource.RecordConfig(encoder);
                    // Reversed output is encoded without audio.
                    if (parameters.reversed) {
                        config.disableAudio();
                    }
                    config.setFrameRate(parameters.bitrate);
                    config.setOutputFiles(parameters.sourceFile, encoder.outputFile);
                    config.setPaused(parameters.muted);
                    config.setAspectRatio(parameters.speed);
                    // When both an overlay file and an in-memory overlay are set, setConverter is
                    // called twice and the renderer's bitmap is passed last.
                    if (parameters.overlayFile != null) {
                        Bitmap bitmap = BitmapFactory.decodeFile(parameters.overlayFile.getAbsolutePath());
                        config.setConverter(new BitmapHolder(bitmap, parameters.overlayMirrored));
                    }
                    if (parameters.overlay != null) {
                        Bitmap bitmap = parameters.overlay.getBitmap();
                        config.setConverter(new BitmapHolder(bitmap, parameters.overlay.isMirrored()));
                    }
                    transcoder = new OverlayEncoder(config);
                    // Published before the transcode runs, so a cancel from another thread can
                    // release it.
                    encoder.currentEncoder.set(transcoder);
                    transcoder.isReady();
                } catch (final Exception ex) {
                    // The partial output is deleted on any failure, and no error is posted when
                    // the run had already been cancelled.
                    FileUtils.delete(encoder.outputFile);
                    if (encoder.cancelled.get())
                        return;
                    MainThread2.post(new Runnable() {
                        @Override
                        public final void run() {
                            StoriesController.setEncoderParameters(null);
                            if (listener != null) listener.onError(ex);
                        }
                    });
                    return;
                } finally {
                    // Release happens on every exit path, and clearing currentEncoder keeps a
                    // later cancel from releasing the same source again.
                    if (transcoder != null) {
                        transcoder.release();
                    }
                    encoder.currentEncoder.set(null);
                }
                // A cancel during the run is reported by cancel itself; the partial output is removed.
                if (encoder.cancelled.get()) {
                    FileUtils.delete(encoder.outputFile);
                    return;
                }
                // Success is posted only when the run ended without an exception and without a
                // cancel; the file is then left in place for the listener.
                MainThread2.post(new Runnable() {
                    @Override
                    public final void run() {
                        StoriesController.setEncoderParameters(null);
                        if (listener != null) listener.onSuccess(encoder.outputFile);
                    }
                });
            }
        });
        return encoder.new EncodingHandle();
    }

    public interface EncodingListener {

        void onSuccess(File file);

        void onError(Exception e);

        void onProgress(int progress);

        void onCancelled();

        void onPreparingProgress(int progress);
    }

    /**
     * Inner class bound to one encoder, so cancel and getFile act on that run's shared flag,
     * source and file.
     */
    public final class EncodingHandle {
        public final void cancel() {
            // The flag is set first so the worker and the progress callbacks stop reporting even
            // when no source is running yet.
            cancelled.set(true);
            FrameSource encoder = currentEncoder.get();
            if (encoder != null) {
                // Only when a source was running does cancel release it and post onCancelled
                // itself; otherwise the worker's own checks react to the flag.
                encoder.release();
                currentEncoder.set(null);
                if (cancelled.get()) {
                    MainThread2.post(new Runnable() {
                        @Override
                        public final void run() {
                            StoriesController.setEncoderParameters(null);
                            if (listener != null) listener.onCancelled();
                        }
                    });
                }
            }
        }

        /**
         * Returns the output path at once; the file is complete only after onSuccess, and it is
         * deleted after an error or a cancel while the worker runs.
         */
        public final File getFile() {
            return outputFile;
        }
    }

    /**
     * Settings for one encode, filled through chained setters that return this and read by encode
     * when it builds the record config.
     */
    public static class Parameters implements Serializer.StreamParcelable {

        public static final Serializer.Creator<Parameters> CREATOR = new Serializer.Creator<Parameters>() {
            @Override
            public Parameters createFromSerializer(@NonNull Serializer s) {
                return new Parameters(s);
            }

            @Override
            public Parameters[] newArray(int size) {
                return new Parameters[size];
            }
        };
        @NonNull
        final File sourceFile;
        private File thumbnailFile;
        /**
         * Shared by setMirrored and setOverlayFile, so the last of those calls decides the
         * mirroring.
         */
        boolean overlayMirrored = false;
        File overlayFile;
        /**
         * Transient, so only overlayFile survives serialization; serializeTo saves the renderer's
         * bitmap to a file before writing.
         */
        transient StoryOverlayRenderer overlay;
        boolean muted;
        boolean reversed;
        float speed;
        int bitrate;

        public Parameters(@NonNull final File sourceFile) {
            this.sourceFile = sourceFile;
        }

        /**
         * Reads the fields in exactly the order serializeTo writes them; changing one side without
         * the other misreads every later field.
         */
        protected Parameters(Serializer s) {
            sourceFile = (File) s.readSerializable();
            overlayFile = (File) s.readSerializable();
            thumbnailFile = (File) s.readSerializable();
            muted = s.readBoolean();
            reversed = s.readBoolean();
            overlayMirrored = s.readBoolean();
            speed = s.readFloat();
            bitrate = s.readInt();
        }

        @NonNull
        public final File getSourceFile() {
            return sourceFile;
        }

        public final StoryOverlayRenderer getOverlay() {
            return overlay;
        }

        public final File getOverlayFile() {
            return overlayFile;
        }

        public final Parameters setOverlayFile(File overlayFile, boolean overlayMirrored) {
            this.overlayMirrored = overlayMirrored;
            this.overlayFile = overlayFile;
            return this;
        }

        public final boolean isMirrored() {
            return overlayMirrored;
        }

        /** The video (and so its overlay) is shown mirrored, as the front camera recorded it. */
        public final Parameters setMirrored(boolean mirrored) {
            this.overlayMirrored = mirrored;
            return this;
        }

        /** Goes to the encoder as the frame's aspect ratio (encode passes speed as RecordConfig's aspect ratio). */
        public final Parameters setAspectRatio(float aspectRatio) {
            this.speed = aspectRatio;
            return this;
        }

        public final Parameters setOverlay(StoryOverlayRenderer overlay) {
            this.overlay = overlay;
            return this;
        }

        public final File getThumbnailFile() {
            return thumbnailFile;
        }

        public final Parameters setThumbnailFile(File thumbnailFile) {
            this.thumbnailFile = thumbnailFile;
            return this;
        }

        public final boolean isMuted() {
            return muted;
        }

        public final Parameters setMuted(boolean isMuted) {
            this.muted = isMuted;
            return this;
        }

        public final boolean isReversed() {
            return reversed;
        }

        public final Parameters setReversed(boolean reversed) {
            this.reversed = reversed;
            return this;
        }

        public final float getSpeed() {
            return speed;
        }

        /**
         * Writes the same field as setAspectRatio, so whichever of the two is called last wins.
         */
        public final Parameters setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        public final int getBitrate() {
            return bitrate;
        }

        public final Parameters setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            // Parcel writing goes through serializeTo, so both paths share one field order.
            serializeTo(Serializer.fromParcel(dest));
        }

        @Override
        public final void serializeTo(@NonNull Serializer s) {
            s.writeSerializable(sourceFile);
            // With a live renderer its bitmap is saved to a new PNG and its mirroring copied,
            // changing this object's overlayFile and overlayMirrored; each call writes another
            // image file.
            if (overlay != null) {
                overlayFile = BitmapUtils.saveAsPng(overlay.getBitmap(), FileUtils.newImageFile());
                overlayMirrored = overlay.isMirrored();
                s.writeSerializable(overlayFile);
            } else {
                s.writeSerializable((Serializable) overlayFile);
            }
            s.writeSerializable(thumbnailFile);
            s.writeBoolean(muted);
            s.writeBoolean(reversed);
            s.writeBoolean(overlayMirrored);
            s.writeFloat(speed);
            s.writeInt(bitrate);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
