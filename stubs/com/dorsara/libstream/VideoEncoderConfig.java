// Stand-in for the streaming SDK's video encoder settings (com.dorsara.libstream.VideoEncoderConfig: the device's
// encoder for the video settings; the SDK is not served anywhere).
package com.dorsara.libstream;

import android.media.MediaCodecInfo;

public final class VideoEncoderConfig {
    public MediaCodecInfo codecInfo;
    public VideoConfig videoConfig;

    public void release() {
        codecInfo = null;
    }
}
