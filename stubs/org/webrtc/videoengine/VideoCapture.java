// Stand-in for org.webrtc.videoengine (the call engine's camera capture; no registry serves it).
package org.webrtc.videoengine;

import android.content.Context;

public class VideoCapture {
    private VideoCapture() {}

    /** Sets (or, with null, clears) the surface the camera preview goes to. */
    public static void SetSurfaceForCamera(Context context, boolean front, Object surface) {}
}
