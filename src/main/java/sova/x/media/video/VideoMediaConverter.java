/*
 * Produces an upload-ready MP4 in the given directory and returns its file Uri. convert() probes
 * the first video track and estimates its bit rate. At or below the target, copyTracks() remuxes
 * every track. Above it, transcode() decodes into the encoder's surface and then lets copyTracks()
 * append the other tracks. The muxer can start only after all its tracks are added, so addTracks()
 * adds them once the encoder reports its format, in an order copyTracks() relies on. Progress runs
 * 0, then values capped at 99, then 100; a failed or interrupted run deletes the output file.
 */
package sova.x.media.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.vk.core.files.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

import sova.media.ConversionProgressListener;
import sova.media.MediaConverter;
import sova.media.MediaConverterException;

/**
 * Makes an MP4 ready to upload: a source over the settings' bit rate has its video track
 * re-encoded to H.264 at that bit rate (MediaCodec decoder drawing into the encoder's input
 * surface, same frame size); otherwise its tracks are copied as they are. Audio is always copied.
 */
public class VideoMediaConverter implements MediaConverter {
    private static final String MIME_AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Each dequeue waits at most 10 ms, so one transcode pass blocks about 30 ms at most before it
     * checks for interruption again.
     */
    private static final long TIMEOUT_US = 10000;
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL_S = 1;

    private final Context context;
    private final VideoEncoderSettings settings;

    public VideoMediaConverter(Context context, VideoEncoderSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public boolean hasFilePath(Uri uri) {
        // Only checks that the Uri resolves to a path; convert() also requires that path to exist.
        return FileUtils.resolveUri(context, uri) != null;
    }

    @Override
    @NonNull
    public Uri convert(Uri sourceUri, File fileDirectory, ConversionProgressListener progressListener)
            throws InterruptedException, FileNotFoundException, MediaConverterException {
        String path = FileUtils.resolveUri(context, sourceUri);
        if (path == null || !new File(path).exists()) {
            throw new FileNotFoundException("Cannot open uri: " + sourceUri);
        }
        File outputFile = new File(fileDirectory, String.format(Locale.US, "im-upload-video-%d.mp4", System.currentTimeMillis()));
        progress(progressListener, 0);
        // Set only after the muxer is released on success, so the finally block deletes the output
        // on any exception, InterruptedException included.
        boolean done = false;
        try {
            // A throwaway extractor finds the first track whose MIME type starts with video/; the
            // copy and transcode steps open their own extractors.
            MediaExtractor probe = new MediaExtractor();
            int videoTrack = -1;
            MediaFormat videoFormat = null;
            try {
                probe.setDataSource(path);
                for (int i = 0; i < probe.getTrackCount(); i++) {
                    MediaFormat f = probe.getTrackFormat(i);
                    if (f.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                        videoTrack = i;
                        videoFormat = f;
                        break;
                    }
                }
            } finally {
                probe.release();
            }
            if (videoFormat == null) {
                throw new MediaConverterException("No video track: " + sourceUri);
            }
            long durationUs = videoFormat.containsKey(MediaFormat.KEY_DURATION) ? videoFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            // Without a bit-rate key the rate is estimated from the whole file, audio included:
            // 10,000,000 bytes over 20,000,000 us gives 4,000,000 bit/s, above DEFAULT's
            // 2,500,000, so the video is transcoded. An unknown duration gives Integer.MAX_VALUE
            // and always transcodes.
            int sourceBitRate = videoFormat.containsKey(MediaFormat.KEY_BIT_RATE) ? videoFormat.getInteger(MediaFormat.KEY_BIT_RATE)
                    : (durationUs > 0 ? (int) (new File(path).length() * 8 * 1000000L / durationUs) : Integer.MAX_VALUE);

            MediaMuxer muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Must be set before the muxer starts; it carries the source's rotation metadata over
            // to the output.
            muxer.setOrientationHint(rotation(path));
            try {
                if (sourceBitRate <= settings.bitRate) {
                    // skipTrack -1 keeps every track, and started false lets copyTracks add the
                    // tracks and start the muxer itself.
                    copyTracks(path, muxer, -1, false, durationUs, progressListener);
                } else {
                    transcode(path, videoTrack, videoFormat, muxer, durationUs, progressListener);
                }
            } finally {
                muxer.release();
            }
            done = true;
        } catch (IOException | RuntimeException e) {
            throw new MediaConverterException("Video conversion failed: " + e);
        } finally {
            if (!done) {
                //noinspection ResultOfMethodCallIgnored
                outputFile.delete();
            }
        }
        progress(progressListener, 100);
        return Uri.fromFile(outputFile);
    }

    /**
     * Copies every track but skipTrack; when started, the muxer already holds them as its first
     * tracks in source order.
     */
    private static void copyTracks(String path, MediaMuxer muxer, int skipTrack, boolean started, long durationUs,
                                   ConversionProgressListener listener) throws IOException, InterruptedException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        try {
            // Maps each source track to its muxer track, with -1 for the skipped one; e.g. after
            // transcoding a file of video 0 and audio 1, map is {-1, 0}.
            int[] map = new int[extractor.getTrackCount()];
            int next = 0;
            for (int i = 0; i < map.length; i++) {
                if (i == skipTrack) {
                    map[i] = -1;
                    continue;
                }
                extractor.selectTrack(i);
                // When started, the index is just a count of the kept tracks, matching addTracks,
                // which adds those same tracks first in ascending source order.
                map[i] = started ? next++ : muxer.addTrack(extractor.getTrackFormat(i));
            }
            if (!started) {
                muxer.start();
            }
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                checkInterrupted();
                int track = extractor.getSampleTrackIndex();
                if (track < 0) {
                    break;
                }
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                // Empty samples and samples of the skipped track are passed over without being
                // written.
                if (info.size > 0 && map[track] >= 0) {
                    muxer.writeSampleData(map[track], buffer, info);
                    if (skipTrack < 0 && durationUs > 0) {
                        // Only a plain remux reports here: a sample at 5,000,000 us of 20,000,000
                        // gives 25.
                        progress(listener, (int) Math.min(99, info.presentationTimeUs * 100 / durationUs));
                    }
                }
                if (!extractor.advance()) {
                    break;
                }
            }
        } finally {
            extractor.release();
        }
    }

    private void transcode(String path, int videoTrack, MediaFormat inputFormat, MediaMuxer muxer, long durationUs,
                           ConversionProgressListener listener) throws IOException, InterruptedException {
        // Frame size is kept. COLOR_FormatSurface makes the encoder take its frames from an input
        // Surface instead of from buffers.
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        MediaFormat outputFormat = MediaFormat.createVideoFormat(MIME_AVC, width, height);
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, settings.bitRate);
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_S);

        MediaExtractor extractor = new MediaExtractor();
        MediaCodec encoder = null;
        Surface surface = null;
        MediaCodec decoder = null;
        // Becomes true only after both codecs have started; until then the finally block only
        // releases them, without calling stop().
        boolean running = false;
        try {
            extractor.setDataSource(path);
            extractor.selectTrack(videoTrack);
            encoder = MediaCodec.createEncoderByType(MIME_AVC);
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Must be created after configure and before start; the decoder renders straight into
            // it.
            surface = encoder.createInputSurface();
            encoder.start();
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inputFormat, surface, null, 0);
            decoder.start();
            running = true;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decoderDone = false;
            int muxerVideoTrack = -1;
            // The other tracks' formats are known up front; the video track's only once the encoder
            // reports it, and the muxer starts after every track is added.
            MediaExtractor others = new MediaExtractor();
            others.setDataSource(path);
            int trackCount = others.getTrackCount();
            others.release();
            while (true) {
                checkInterrupted();
                if (!inputDone) {
                    // Each pass feeds at most one sample, drains at most one decoded frame and at
                    // most one encoded buffer, so all three stages advance on one thread.
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decoderDone) {
                    int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (out >= 0) {
                        boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        // true renders the frame, with its timestamp, onto the encoder's surface;
                        // empty buffers such as end-of-stream are dropped.
                        decoder.releaseOutputBuffer(out, info.size > 0);
                        if (end) {
                            // Surface input has no buffer that could carry the flag, so the
                            // encoder is told of the end explicitly.
                            encoder.signalEndOfInputStream();
                            decoderDone = true;
                        }
                    }
                }
                int encoded = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (encoded == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Arrives before the first encoded frame; only now can every track be added
                    // and the muxer started.
                    muxerVideoTrack = addTracks(path, videoTrack, trackCount, encoder.getOutputFormat(), muxer);
                } else if (encoded >= 0) {
                    ByteBuffer data = encoder.getOutputBuffer(encoded);
                    // Codec-config data is already in the format given to addTrack; the track
                    // check keeps frames away from an unstarted muxer.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerVideoTrack >= 0) {
                        muxer.writeSampleData(muxerVideoTrack, data, info);
                        if (durationUs > 0) {
                            // The video pass tops out near 90: 10,000,000 us of 20,000,000 gives
                            // 45.
                            progress(listener, (int) Math.min(99, info.presentationTimeUs * 90 / durationUs));
                        }
                    }
                    encoder.releaseOutputBuffer(encoded, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            extractor.release();
            if (decoder != null) {
                if (running) {
                    decoder.stop();
                }
                decoder.release();
            }
            if (encoder != null) {
                if (running) {
                    encoder.stop();
                }
                encoder.release();
            }
            if (surface != null) {
                surface.release();
            }
        }
        // Runs after the video is fully written and the codecs are freed; started is true because
        // addTracks already added these tracks.
        copyTracks(path, muxer, videoTrack, true, durationUs, listener);
    }

    /** Adds the source's other tracks, then the encoded video track (returned), and starts the muxer. */
    private static int addTracks(String path, int videoTrack, int trackCount, MediaFormat encoded, MediaMuxer muxer) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        try {
            for (int i = 0; i < trackCount; i++) {
                if (i != videoTrack) {
                    muxer.addTrack(extractor.getTrackFormat(i));
                }
            }
        } finally {
            extractor.release();
        }
        // Added last, so its index equals the number of other tracks, e.g. 1 when there is one
        // audio track.
        int track = muxer.addTrack(encoded);
        muxer.start();
        return track;
    }

    private static int rotation(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // The value is degrees as text; a missing value gives 0, and bad text or a retriever
            // failure is caught below and also gives 0.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static void checkInterrupted() throws InterruptedException {
        // interrupted() clears the flag, so one interrupt ends the work exactly once.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    private static void progress(ConversionProgressListener listener, int percent) {
        if (listener != null) {
            listener.onProgress(percent, 100);
        }
    }
}
