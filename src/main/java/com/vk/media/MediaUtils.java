package com.vk.media;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * What the camera, the encoders and the story editor ask of a media file or a frame size: sizes,
 * the recording resolutions with their bitrates, and a video's metadata read through the
 * platform's MediaMetadataRetriever / MediaExtractor.
 */
public final class MediaUtils {
    /** Bits per pixel and second of a recording: 1280x720 gives 2,257,920 (RecordConfig's 2.26 Mbit/s). */
    private static final float BITS_PER_PIXEL = 2.45f;

    private MediaUtils() {
    }

    public static class FrameSize {
        private int width;
        private int height;

        public FrameSize() {
        }

        public FrameSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public FrameSize(Camera.Size size) {
            this(size.width, size.height);
        }

        public final int getWidth() {
            return width;
        }

        public final int getHeight() {
            return height;
        }

        public final void setWidth(int width) {
            this.width = width;
        }

        public final void setHeight(int height) {
            this.height = height;
        }

        /** No area: a side is 0. */
        public final boolean isEmpty() {
            return width * height == 0;
        }
    }

    /** A recording size the camera may use, with the video bitrate that goes with it. */
    public static final class Resolution extends FrameSize {
        public Resolution(int width, int height) {
            super(width, height);
        }

        public final int getBitRate() {
            return (int) (getWidth() * getHeight() * BITS_PER_PIXEL);
        }
    }

    /** A video file's size, bitrate (bit/s), duration (ms), mime type and, when asked for, its first frame. */
    public static final class MediaInfo {
        private final int width;
        private final int height;
        private final int bitrate;
        private final long duration;
        private final String mimeType;
        private final String codec;
        private final Bitmap frame;

        MediaInfo(int width, int height, int bitrate, long duration, String mimeType, String codec, Bitmap frame) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.duration = duration;
            this.mimeType = mimeType;
            this.codec = codec;
            this.frame = frame;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getBitrate() {
            return bitrate;
        }

        public long getDuration() {
            return duration;
        }

        public String getMimeType() {
            return mimeType;
        }

        /** The mime type of the video track ("video/avc" ...); null without one. */
        public String getCodec() {
            return codec;
        }

        public Bitmap getFrame() {
            return frame;
        }
    }

    public static MediaInfo getMediaInfo(String path) {
        return getMediaInfo(path, false);
    }

    /**
     * The metadata of the video at path; null when it can't be read. Without metadataOnly the first
     * frame comes with it. Width and height are those of the picture as shown (rotation applied).
     */
    public static MediaInfo getMediaInfo(String path, boolean metadataOnly) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            if (rotation == 90 || rotation == 270) {
                int w = width;
                width = height;
                height = w;
            }
            int bitrate = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            long duration = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            Bitmap frame = metadataOnly ? null : retriever.getFrameAtTime(0);
            return new MediaInfo(width, height, bitrate, duration, mime, videoTrackMime(path), frame);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** The duration of the media at path in ms; 0 when unknown. */
    public static long getDuration(String path) {
        MediaInfo info = getMediaInfo(path, true);
        return info != null ? info.getDuration() : 0;
    }

    /** An MP4 container, which the story upload takes as it is. */
    public static boolean isSupportedFormat(MediaInfo info) {
        return info != null && "video/mp4".equals(info.getMimeType());
    }

    /** The video track is H.264. */
    public static boolean isSupportedCodec(MediaInfo info) {
        return info != null && "video/avc".equals(info.getCodec());
    }

    /** A file the app's player and encoder take: an MP4 whose video track is H.264. */
    public static boolean isSupported(String path) {
        MediaInfo info = getMediaInfo(path, true);
        return isSupportedFormat(info) && isSupportedCodec(info);
    }

    /** The platform can read a video track of some length from the file. */
    public static boolean isPlayable(String path) {
        if (path == null || !new File(path).exists()) {
            return false;
        }
        MediaInfo info = getMediaInfo(path, true);
        return info != null && info.getDuration() > 0 && info.getCodec() != null;
    }

    /** Where the converted (re-encoded) copy of a video is kept: beside it, as an MP4 when asked for. */
    public static String getConvertedPath(String path, boolean mp4) {
        return path + ".converted" + (mp4 ? ".mp4" : "");
    }

    private static String videoTrackMime(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    return mime;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            extractor.release();
        }
    }

    private static int parseInt(String value) {
        try {
            return value != null ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
