// Stand-in for the streaming SDK's audio encoder lookup (com.dorsara.libstream.AudioEncoderConfigBuilder; the SDK is
// not served anywhere): the device's AAC encoder from MediaCodecList, none when the device has none.
package com.dorsara.libstream;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public final class AudioEncoderConfigBuilder {
    private AudioConfig audioConfig;

    public void setAudioConfig(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    public AudioEncoderConfig build() {
        if (audioConfig == null) {
            return null;
        }
        AudioEncoderConfig config = new AudioEncoderConfig();
        config.audioConfig = audioConfig;
        config.codecInfo = findEncoder("audio/mp4a-latm");
        return config;
    }

    /** The device's first encoder of that mime type, or null. */
    static MediaCodecInfo findEncoder(String mime) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return info;
                }
            }
        }
        return null;
    }
}
