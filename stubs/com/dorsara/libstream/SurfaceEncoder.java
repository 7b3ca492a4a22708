// Stand-in for the streaming SDK's surface video encoder (com.dorsara.libstream.SurfaceEncoder: frames drawn into its
// input surface are encoded by the device's codec; the SDK is not served anywhere). It has no input surface: nothing
// is drawn into it or encoded.
package com.dorsara.libstream;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

public final class SurfaceEncoder {
    private VideoEncoderConfig config;

    public SurfaceEncoder(Context context, Handler handler) {
    }

    public void setVideoEncoderConfig(VideoEncoderConfig config) {
        this.config = config;
    }

    public Surface getInputSurface() {
        return null;
    }

    public void drain() {
    }
}
