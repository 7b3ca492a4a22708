// Stand-in for the streaming SDK's audio encoder settings (com.dorsara.libstream.AudioEncoderConfig: the device's
// encoder for the audio settings; the SDK is not served anywhere).
package com.dorsara.libstream;

import android.media.MediaCodecInfo;

public final class AudioEncoderConfig {
    public MediaCodecInfo codecInfo;
    public AudioConfig audioConfig;

    public void release() {
        codecInfo = null;
    }
}
