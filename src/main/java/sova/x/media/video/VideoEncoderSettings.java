package sova.x.media.video;

/**
 * Target of a video re-encode before upload: the video bit rate. A source within it is only
 * re-packed, never re-encoded.
 */
public final class VideoEncoderSettings {
    /** Uploads to the video section. */
    public static final VideoEncoderSettings DEFAULT = new VideoEncoderSettings(2500000);
    /** Videos sent in messages: a lower rate, so they go out fast. */
    public static final VideoEncoderSettings MESSAGES = new VideoEncoderSettings(1000000);

    public final int bitRate;

    public VideoEncoderSettings(int bitRate) {
        this.bitRate = bitRate;
    }
}
