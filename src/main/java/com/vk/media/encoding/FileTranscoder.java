/*
 * Decides whether the source video can be used as is: isReady copies it to the temp file and
 * returns true when its bitrate makes re-encoding pointless, and returns false when an encode is
 * needed, when recording is flagged disabled, or when the copy fails. The startTime set there lets
 * reportScore compare elapsed time with the clip's duration.
 */
package com.vk.media.encoding;

import com.vk.media.FrameSource;
import com.vk.media.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FileTranscoder implements FrameSource {

    private static final String TAG = "d";

    public interface ProgressListener {
        void onProgress(int percent);
        void onBytes(int bytes);
    }

    protected final FrameSource.RecordConfig params;

    protected final ProgressListener progressListener;

    protected long startTime;

    public FileTranscoder(FrameSource.RecordConfig params) {
        this.progressListener = params.getListener();
        this.params = params;
    }

    @Override
    public boolean isReady() {
        startTime = System.currentTimeMillis();

        // The input is copied as is when its bitrate is low enough or close to the target one
        boolean compress = true;
        if (!params.isRecordingDisabled()) {
            MediaUtils.MediaInfo mediaInfo = MediaUtils.getMediaInfo(params.getOutputFile().getAbsolutePath(), true);
            if (mediaInfo != null && mediaInfo.getBitrate() > 0 &&
                    (MediaUtils.isSupportedFormat(mediaInfo) || MediaUtils.isSupportedCodec(mediaInfo)) &&
                    mediaInfo.getWidth() * mediaInfo.getHeight() <= 921600) {

                // Relative gap from the target in percent: a 3,000,000 input against a 2,000,000
                // target gives 1,000,000 × 100 / 2,000,000 = 50.
                int bitRate = Math.abs(mediaInfo.getBitrate() - params.getVideoBitrate()) * 100 / params.getVideoBitrate();
                new StringBuilder("input: duration=").append(mediaInfo.getDuration()).append("(ms)")
                        .append(" bitrate form: ").append(mediaInfo.getBitrate())
                        .append(" to: ").append(params.getVideoBitrate())
                        .append(" ~ ").append(bitRate).append(" (%)");
                // Re-encode only when the input is at or above the target and at least 50% away;
                // the 3,000,000 case gives true, while 2,500,000 (25%) or anything below the
                // target leads to a copy. Inputs failing the checks above keep compress true.
                compress = mediaInfo.getBitrate() >= params.getVideoBitrate() && bitRate >= 50;
            }
        }

        // The copy runs only when compress is false; a failed copy also returns false so the
        // caller falls back to encoding.
        if (compress || !copyFile(params.getOutputFile(), params.getTempFile())) {
            return false;
        }

        progressListener.onProgress(100);
        progressListener.onBytes((int) params.getTempFile().length());
        return true;
    }

    protected final void reportScore() {
        if (startTime > 0) {
            // The score divides wall time by media duration, e.g. 4000 ms for an 8000 ms clip
            // gives 0.5.
            long measuredTime = System.currentTimeMillis() - startTime;
            long duration = MediaUtils.getDuration(params.getOutputFile().getAbsolutePath());
            new StringBuilder("Encoding measured time: ").append(measuredTime)
                    .append("(ms) duration: ").append(duration).append(" score: ")
                    .append(measuredTime * 1f / duration);
        }
    }

    @Override
    public void release() {

    }

    /**
     * Writes the whole input into the output from position 0, creating the output if missing;
     * opening it for writing truncates it first. Any exception, including from closing, yields
     * false.
     */
    private boolean copyFile(File input, File output) {
        try {
            if (!output.exists()) {
                output.createNewFile();
            }

            FileChannel srcChannel = null;
            FileChannel dstChannel = null;

            try {
                srcChannel = new FileInputStream(input).getChannel();
                dstChannel = new FileOutputStream(output).getChannel();
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
            } finally {
                if (srcChannel != null) {
                    srcChannel.close();
                }
                if (dstChannel != null) {
                    dstChannel.close();
                }
            }

            new StringBuilder("copy encoded file to=").append(params.getTempFile().getAbsolutePath());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
