/*
 * Turns a cached set of camera frames into an H.264 MP4 that plays them forward, then backward,
 * repeated for at least three seconds. Calls go configure, then start, then process: configure
 * builds the encoder from a camcorder profile, start hands the executor and chosen colour layout
 * to the frame cache, and the executor job runs encode, which feeds frames to the codec and writes
 * its output through a MediaMuxer. reset frees frames and codec and clears running, stopping an
 * encode at its next pass; the object's monitor keeps these steps from interleaving.
 */
package com.vk.media.encoding;

import android.annotation.TargetApi;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.MemoryFile;
import android.os.SystemClock;
import android.util.Log;

import com.vk.media.MediaUtils;
import com.vk.media.camera.CameraUtils;
import com.vk.media.frame.FrameCache;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * MediaMuxer needs API level 18, the level named here.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class VideoEncoder extends BackgroundProcessor {

    private final FrameCache frames = new FrameCache();

    private MediaCodec codec;

    private CamcorderProfile profile;

    private File outputFile;

    /**
     * True for YUV420 planar, false for semi-planar; the cache is told which so it lays out frames
     * to match.
     */
    private boolean planarFormat = false;

    public final FrameCache getFrames() {
        return frames;
    }

    /**
     * Does nothing and succeeds while a codec exists; otherwise drops cached frames and any old
     * codec before building a new one.
     */
    public final boolean configure(CamcorderProfile profile) {
        if (profile == null) return false;

        synchronized (this) {
            if (codec != null) return true;

            frames.releaseFrames();
            stopCodec();

            this.profile = profile;
            MediaUtils.FrameSize frameSize = CameraUtils.getOrientedSize(profile, true);
            if (frameSize.isEmpty()) {
                return false;
            }

            int frameRate = 20;
            int width = frameSize.getWidth();
            int height = frameSize.getHeight();
            // For a 480×640 frame: 20 × 480 × 640 × 4 × 0.07 = 1,720,320 bits/s; the larger of
            // this and the profile's bitrate is used.
            int frameBitrate = (int) (frameRate * width * height * 4 * 0.07);

            try {
                codec = MediaCodec.createEncoderByType("video/avc");
            } catch (Exception e) {
                new StringBuilder("can't create decoder ").append(e);
                return false;
            }

            MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(frameBitrate, profile.videoBitRate));
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
            videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

            // Tries the colour formats of the first AVC encoder in list order, keeping the first
            // planar or semi-planar one that configures; a failed configure moves on to the next.
            MediaCodecInfo codecInfo = findEncoder();
            if (codecInfo != null) {
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");
                for (int colorFormat : capabilities.colorFormats) {
                    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ||
                            colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                        try {
                            codec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            planarFormat = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                            new StringBuilder("create decoder ").append(width)
                                    .append("x").append(height)
                                    .append(", bitrate=").append(profile.videoBitRate)
                                    .append(", next bitrate=").append(frameBitrate)
                                    .append(" format=").append(colorFormat);
                            return true;
                        } catch (Exception e) {
                            new StringBuilder("can't configure decoder ").append(e);
                        }
                    }
                }
            }

            // No usable format: reset frees the codec so isConfigured reports false.
            reset();
            return false;
        }
    }

    /**
     * Needs a successful configure; stores the file encode writes to and returns whether the frame
     * cache started.
     */
    public final boolean start(File file) {
        if (file == null || codec == null) {
            new StringBuilder("can't start to file ").append(file).append(" decoder ").append(codec);
            return false;
        }

        outputFile = file;
        return frames.start(executor, planarFormat);
    }

    public final boolean isConfigured() {
        return codec != null;
    }

    @Override
    protected final boolean hasWork() {
        // Only with frames cached and no encode in progress, so a queued process call that finds
        // neither gives no callbacks.
        return !frames.getMappedFrames().isEmpty() && !isRunning();
    }

    @Override
    protected final boolean encode() {
        ArrayList<MemoryFile> mappedFrames = frames.getMappedFrames();
        int frameCount = mappedFrames.size();

        // At least three frames are required, and start must have set the file.
        if (frameCount <= 2 || outputFile == null) {
            return false;
        }

        // Returns at once while the codec from configure is still set; rebuilds it if reset
        // cleared it.
        configure(profile);
        codec.start();
        running = true;

        // Frames are played forward and then backward; the output holds at least three such loops
        int loopFrameCount = 2 * frameCount - 2;
        // Each frame lasts 50 ms; 5 frames give ceil(3000 / 400) = 8 loops, while 40 frames (3900
        // ms per loop) fall to the minimum of 3.
        int loopCount = Math.max((int) Math.ceil(3000d / (loopFrameCount * 50)), 3);

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean success = false;
        boolean reverse = false;
        int frameIndex = 0;
        int mediaIndex = 0;
        int videoTrackIndex = -1;
        MediaMuxer mediaMuxer = null;
        try {
            mediaMuxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

            // In microseconds like presentationTimeUs: 8 loops of 8 frames give 8 × 8 × 50,000 =
            // 3,200,000.
            long maxMediaTimeMs = loopCount * loopFrameCount * 50 * 1000;
            long startTimeMs = SystemClock.elapsedRealtime();
            // Wall-clock cap of 16 seconds; running out of time leaves success false.
            while (SystemClock.elapsedRealtime() - startTimeMs <= 16000) {
                // Holding the monitor for each pass keeps reset on another thread from freeing the
                // codec mid-step; it takes effect when running is next checked.
                synchronized (this) {
                    if (!running) {
                        closeMuxer(mediaMuxer, videoTrackIndex);
                        mediaMuxer = null;
                        break;
                    }

                    // Direction flips at either end before stepping, so with 4 frames the reads
                    // run 1, 2, 3, 2, 1, 0 and repeat; index 0 is first read after the first turn.
                    if (mediaIndex == 0) {
                        reverse = false;
                    } else if (mediaIndex == frameCount - 1) {
                        reverse = true;
                    }

                    int inputIndex = codec.dequeueInputBuffer(2500);
                    if (inputIndex >= 0) {
                        if (reverse) {
                            mediaIndex--;
                        } else {
                            mediaIndex++;
                        }

                        ByteBuffer inputBuffers = codecInputBuffers[inputIndex];
                        MemoryFile memoryFile = mappedFrames.get(mediaIndex);
                        int sampleSize = frames.readFrame(memoryFile, inputBuffers);
                        // A frame that reads as empty ends the loop with success false.
                        if (sampleSize <= 0) {
                            break;
                        }

                        // Timestamps step by 50,000 µs, i.e. 20 frames per second, matching
                        // KEY_FRAME_RATE.
                        codec.queueInputBuffer(inputIndex, 0, sampleSize, frameIndex * 50 * 1000, 0);
                        frameIndex++;
                    }

                    int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 2500);
                    if (outputIndex >= 0) {
                        ByteBuffer outputBuffer = codecOutputBuffers[outputIndex];
                        // The track is added and the muxer started on the first output buffer,
                        // using the codec's output format at that point.
                        if (videoTrackIndex == -1) {
                            videoTrackIndex = mediaMuxer.addTrack(codec.getOutputFormat());
                            mediaMuxer.start();
                        }

                        // The first buffer at or past the target time ends the job as a success
                        // without being written.
                        if (bufferInfo.presentationTimeUs >= maxMediaTimeMs) {
                            success = true;
                            break;
                        } else {
                            mediaMuxer.writeSampleData(videoTrackIndex, outputBuffer, bufferInfo);
                            codec.releaseOutputBuffer(outputIndex, false);
                        }
                    }
                }
            }

            // An encode stopped by reset reports failure.
            success = success && running;
            reset();
            closeMuxer(mediaMuxer, videoTrackIndex);

            new StringBuilder("decoding time=").append(SystemClock.elapsedRealtime() - startTimeMs)
                    .append(" frames: ")
                    .append(frameCount).append("/").append(frameIndex);
            return success;
        } catch (Exception e) {
            // Any failure frees frames and codec and closes the muxer, reporting failure.
            Log.e(TAG, "can't decode " + e);
            reset();
            try {
                closeMuxer(mediaMuxer, videoTrackIndex);
            } catch (Exception closeError) {
                Log.e(TAG, "can't close muxer " + closeError);
            }
        }

        return false;
    }

    /**
     * Synchronized so it waits for the current encode pass to finish.
     */
    public final void reset() {
        synchronized (this) {
            frames.releaseFrames();
            stopCodec();
        }
    }

    private void stopCodec() {
        // Cleared first so the encode loop exits on its next pass.
        running = false;

        if (codec != null) {
            try {
                codec.stop();
            } catch (Throwable t) {
                new StringBuilder("can't stop decoder ").append(t);
            }
            codec.release();
            codec = null;
        }
    }

    private static void closeMuxer(MediaMuxer mediaMuxer, int videoTrackIndex) {
        if (mediaMuxer != null) {
            // MediaMuxer throws on stop if it was never started, and it starts only once a track
            // is added.
            if (videoTrackIndex != -1) {
                mediaMuxer.stop();
            }
            mediaMuxer.release();
        }
    }

    /**
     * Returns the first encoder that lists video/avc, compared case-insensitively, or null.
     */
    private static MediaCodecInfo findEncoder() {
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    if (type.equalsIgnoreCase("video/avc")) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }
}
