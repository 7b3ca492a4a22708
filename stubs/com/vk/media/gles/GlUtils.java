// Stand-in for the GL engine's helpers (com.vk.media.gles, not in this tree; a renderer is a device part).
package com.vk.media.gles;

public final class GlUtils {
    private GlUtils() {
    }

    /** No GL runs here, so no GL error is pending. */
    public static void checkGlError() {
    }
}
