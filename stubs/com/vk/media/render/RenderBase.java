// Stand-in for the GL render thread that the offscreen video renderer (com.vk.media.frame.PreviewRenderer) is built on:
// an EGL context on a thread of its own drawing a frame texture into a target surface. A renderer is a device part;
// no GL runs here: no event is queued, no target is attached and no frame is drawn. TextureVideoPlayer renders through
// it only below API 23 (config "config_offscreen_render_min_api"); above, the view's surface goes straight to the player.
package com.vk.media.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

import com.vk.media.gles.EglBase;

public abstract class RenderBase {
    protected final FrameTexture texture = new FrameTexture();
    protected final float[] texMatrix = new float[16];
    protected EglBase eglCore;
    private final RenderHolder holder = new RenderHolder();

    protected RenderBase(EGLContext sharedContext) {
    }

    /** No render thread: the event is dropped. */
    protected final void queueEvent(Runnable event) {
    }

    protected final void setSize(int width, int height) {
    }

    protected final SurfaceTexture getTarget() {
        return null;
    }

    protected final void setTarget(SurfaceTexture target) {
    }

    protected final void releaseTarget() {
    }

    protected final boolean isAttached() {
        return false;
    }

    protected final void swapBuffers() {
    }

    protected void onSurfaceCreated() {
    }

    protected void onSurfaceDestroyed() {
    }

    protected boolean drawFrame() {
        return false;
    }

    public final SurfaceTexture getSurfaceTexture() {
        return texture.getSurfaceTexture();
    }

    public final RenderHolder getRenderHolder() {
        return holder;
    }

    /** What a player holds of its renderer; releasing it ends the renderer's thread. */
    public static final class RenderHolder {
        public void release() {
        }
    }
}
