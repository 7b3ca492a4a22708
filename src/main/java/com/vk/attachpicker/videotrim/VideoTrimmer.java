/*
 * Copies a time range of a media file into a new MP4 by handing compressed samples from
 * MediaExtractor straight to MediaMuxer. Audio and video tracks are selected and added to the
 * muxer; any other track is mapped to -1 and its samples are skipped. One seek places the
 * extractor, then samples are read in its interleaved order until one lies past the end or input
 * runs out. Times are shifted by the first written sample. Extractor and muxer are released in
 * finally on every path.
 */
package com.vk.attachpicker.videotrim;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Cuts [startMs, endMs] out of a video file into an MP4 without re-encoding: every track's samples
 * from the key frame at or before the start up to the end are copied, times shifted to begin at 0.
 */
public final class VideoTrimmer {

    private VideoTrimmer() {
    }

    public static void trim(File source, File target, int startMs, int endMs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(source.getAbsolutePath());
            muxer = new MediaMuxer(target.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            int[] targetTracks = new int[trackCount];
            // 1 MiB by default, raised to the largest KEY_MAX_INPUT_SIZE any kept track reports,
            // so one sample always fits readSampleData.
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    targetTracks[i] = -1;
                    continue;
                }
                extractor.selectTrack(i);
                // targetTracks maps extractor track index to muxer track index; every addTrack has
                // to happen before muxer.start.
                targetTracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            long startUs = startMs * 1000L;
            long endUs = endMs * 1000L;
            // Seeking to the previous sync sample makes the output start on a key frame, which can
            // lie before startMs. With key frames at 0, 2,000, 4,000 and 6,000 ms, a start of
            // 5,000 ms begins copying at 4,000,000 µs.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long firstUs = -1;
            while (true) {
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                long timeUs = extractor.getSampleTime();
                // Samples arrive interleaved by time, so the first one past endUs ends copying for
                // all tracks. A sample exactly at endUs is kept.
                if (timeUs > endUs) {
                    break;
                }
                int track = targetTracks[extractor.getSampleTrackIndex()];
                if (track >= 0) {
                    // firstUs is shared by all tracks, so every track shifts by the same amount
                    // and they stay in sync. If the first is at 4,000,000 µs, a sample at
                    // 4,033,333 µs is written at 33,333.
                    if (firstUs < 0) {
                        firstUs = timeUs;
                    }
                    info.presentationTimeUs = timeUs - firstUs;
                    // Only the sync flag is carried over, as the muxer's key-frame flag.
                    info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(track, buffer, info);
                }
                extractor.advance();
            }
            // stop runs only when copying finishes normally; after an exception the muxer is
            // released without it.
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }
}
