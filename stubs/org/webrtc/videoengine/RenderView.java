// Stand-in for org.webrtc.videoengine (the call engine's video views; no registry serves it):
// a plain TextureView that the engine would render a video stream into.
package org.webrtc.videoengine;

import android.content.Context;
import android.view.TextureView;

public class RenderView extends TextureView {
    public RenderView(Context context, boolean mirror) {
        super(context);
    }
}
