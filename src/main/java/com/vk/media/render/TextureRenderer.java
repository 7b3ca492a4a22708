/*
 * Builds GL drawables for external textures and routes render commands to a worker thread.
 * createDrawable wraps an external-texture program in an EglDrawable and binds it to a
 * FrameTexture. RenderTarget is a worker thread whose RenderHandler turns numbered messages into
 * calls on the target, so surface setup, resizing and drawing all run on that thread in the order
 * they were posted.
 */
package com.vk.media.render;

import android.graphics.SurfaceTexture;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.vk.media.frame.Workers;
import com.vk.media.gles.EglDrawable;
import com.vk.media.gles.EglTexture;

public final class TextureRenderer {

    private static final String TAG = "b";

    /**
     * Returns null instead of throwing when GL setup or the texture handoff fails, so callers must
     * check the result; any Throwable is logged under TAG.
     */
    public static EglDrawable createDrawable(FrameTexture frameTexture) {
        try {
            EglDrawable result = new EglDrawable(new EglTexture(EglTexture.ProgramType.TEXTURE_EXT));
            // The frame texture is pointed at the new drawable's texture before the drawable is
            // returned.
            frameTexture.updateTexture(result.getTexture());
            return result;
        } catch (Throwable ex) {
            Log.e(TAG, "cant't init error=" + ex);
            return null;
        }
    }


    public static final class RenderHandler extends Workers.WorkerHandler {

        RenderHandler(RenderTarget target) {
            super(target);
        }

        @Override
        public final void handleMessage(Message msg) {
            int what = msg.what;
            // A message that arrives after the owner reference yields null is dropped without
            // effect.
            RenderTarget target = (RenderTarget) this.owner.get();
            if (target == null) return;
            // Message codes are 0 for a surface, 1 for a surface texture, 2 for a size (width in
            // arg1, height in arg2), 3 to wait for start and 4 to draw; any other code goes to the
            // base handler.
            switch (what) {
                case 0:
                    Surface surface = (Surface) msg.obj;
                    target.setSurface(surface);
                    break;
                case 1:
                    SurfaceTexture texture = (SurfaceTexture) msg.obj;
                    target.setSurfaceTexture(texture);
                    break;
                case 2:
                    int width = msg.arg1;
                    int height = msg.arg2;
                    target.onSizeChanged(width, height);
                    break;
                case 3:
                    target.waitUntilStarted();
                    break;
                case 4: {
                    int senderId = msg.arg1;
                    int textureId = msg.arg2;
                    target.onDraw();
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }






    public static abstract class RenderTarget extends Workers.WorkerThread2 {

        abstract void setSurface(Surface surface);
        abstract void setSurfaceTexture(SurfaceTexture surface);
        abstract void onSizeChanged(int width, int height);
        abstract void onDraw();
        abstract void waitUntilStarted();

        // THREAD
        @Override
        protected final Workers.WorkerHandler createHandler() {
            // Each target gets its own RenderHandler, which is what lets getHandler cast the
            // inherited field.
            return new RenderHandler(this);
        }

        // HELPERS
        public final RenderHandler getHandler() {
            return (RenderHandler) handler;
        }
    }
}
