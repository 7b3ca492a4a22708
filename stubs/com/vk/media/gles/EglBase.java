// Stand-in for the camera renderer's GL context (com.vk.media.gles.EglBase: EGL display, context and surfaces; the GL
// engine com.vk.media.gles is not in this tree and a renderer is a device part). No renderer runs here: recorders are
// handed none.
package com.vk.media.gles;

public class EglBase {
}
