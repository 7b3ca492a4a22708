// Stand-in for the camera renderer's GL context (com.vk.media.gles.EglBase: EGL display, context and surfaces; the GL
// engine com.vk.media.gles is not in this tree and a renderer is a device part). No renderer runs here: recorders are
// handed none.
package com.vk.media.gles;

public class EglBase {
    /** Held around work on a GL texture (FrameTexture's image update). */
    public static final Object lock = new Object();

    /** Makes this context current on the calling thread: no context here. */
    public void makeCurrent() {
    }
}
