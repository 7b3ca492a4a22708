// Stand-in for the streaming SDK's connection settings (com.dorsara.libstream.ConnectionConfig: a stream's url and
// what it carries; the SDK is not served anywhere).
package com.dorsara.libstream;

public final class ConnectionConfig {
    public String uri;
    public Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
}
