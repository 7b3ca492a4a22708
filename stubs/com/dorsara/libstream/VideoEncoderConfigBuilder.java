// Stand-in for the streaming SDK's video encoder lookup (com.dorsara.libstream.VideoEncoderConfigBuilder; the SDK is
// not served anywhere): the device's H.264 encoder from MediaCodecList, none when the device has none.
package com.dorsara.libstream;

public final class VideoEncoderConfigBuilder {
    private VideoConfig videoConfig;

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public VideoEncoderConfig build() {
        if (videoConfig == null) {
            return null;
        }
        VideoEncoderConfig config = new VideoEncoderConfig();
        config.videoConfig = videoConfig;
        config.codecInfo = AudioEncoderConfigBuilder.findEncoder("video/avc");
        return config;
    }
}
