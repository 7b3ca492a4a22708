// Stand-in for the streaming SDK's audio settings (com.dorsara.libstream.AudioConfig; the SDK is not served anywhere).
package com.dorsara.libstream;

public final class AudioConfig {
    public int audioSource;
    public int channelCount = 1;
    public int sampleRate = 44100;
    public int bitRate = 64000;
}
