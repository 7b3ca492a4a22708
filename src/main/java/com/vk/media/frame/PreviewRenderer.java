/*
 * Draws the camera texture onto a TextureView surface through the RenderBase render thread. It
 * keeps a copy of the last drawn pixels, so when the target surface or view size changes the old
 * picture can be shown again before the first new frame. Public calls queue Runnables with
 * queueEvent, so viewport changes, captures and fills run on the render thread in order.
 * RenderState carries the view flags and the captured RGBA pixels. PixelReader reads them with
 * glReadPixels and draws them back, and WeakSurfaceListener forwards TextureView callbacks to a
 * delegate while the renderer is attached.
 */
package com.vk.media.frame;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.TextureView;

import com.vk.media.gles.EglDrawable;
import com.vk.media.gles.EglTexture;
import com.vk.media.gles.GlUtils;
import com.vk.media.render.RenderBase;
import com.vk.media.render.TextureRenderer;
import com.vk.media.MediaUtils.FrameSize;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PreviewRenderer extends RenderBase {

    private static final String TAG = "d";

    private final WeakSurfaceListener surfaceListener = new WeakSurfaceListener(this);
    private final FrameSize viewSize = new FrameSize();
    private final RenderState renderState = new RenderState();
    /**
     * Gets onFrameReady once after each clearing of the rendered flag, and any capture error.
     */
    private RenderCallback callback;
    /**
     * Drawable for the camera texture, built in onSurfaceCreated and released with the surface.
     */
    private EglDrawable drawable = null;

    public PreviewRenderer(int width, int height, RenderCallback rc, TextureView.SurfaceTextureListener listener) {
        super(null);
        callback = rc;
        surfaceListener.setDelegate(listener);
        setSize(width, height);
    }

    public final WeakSurfaceListener getSurfaceListener() {
        return surfaceListener;
    }

    public final void setTargetTexture(final SurfaceTexture texture,
                                       final int width,
                                       final int height,
                                       final boolean landscape) {
        // Only an existing target is switched: with none set yet, or with a null texture, nothing
        // is queued.
        if (texture == null || getTarget() == null) {
            return;
        }
        // Order matters: the capture must read the old surface before setTarget switches it, and
        // fillFrameNow then draws those pixels. applyViewSize clears the rendered flag, so the old
        // surface's flag is put back for the capture and the fill, and cleared after them so
        // onFrameReady still fires on the first frame drawn at the new size. When the size is
        // unchanged, applyViewSize resets the state and the fill draws nothing.
        this.queueEvent(new Runnable() {
            @Override
            public final void run() {
                final boolean rendered = renderState.rendered;
                final boolean changed = applyViewSize(width, height, landscape);
                if (changed) {
                    renderState.rendered = rendered;
                    captureFrame();
                }
                setTarget(texture);
                fillFrameNow();
                renderState.rendered = false;
            }
        });
    }

    /**
     * Queued so the new size takes effect on the render thread, in order with pending draws and
     * captures.
     */
    public final void setViewSize(final int width, final int height, final boolean landscape) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                applyViewSize(width, height, landscape);
            }
        });
    }

    @Override
    protected final void onSurfaceCreated() {
        // Frees any drawable and pixel reader left from an earlier surface before building a
        // drawable for the current texture.
        release();

        drawable = TextureRenderer.createDrawable(texture);
    }

    @Override
    protected final void onSurfaceDestroyed() {
        // Releases GL objects and drops the captured pixels before the base class tears the
        // surface down.
        release();
        renderState.reset();

        super.onSurfaceDestroyed();
    }

    @Override
    protected final boolean drawFrame() {
        if (!super.drawFrame()) {
            return false;
        }

        if (drawable == null || eglCore == null) {
            return false;
        }

        try {
            GLES20.glViewport(0, 0, viewSize.getWidth(), viewSize.getHeight());

            eglCore.makeCurrent();

            // After an orientation change, skipNext drops one frame: the buffers are swapped
            // without drawing, then the flag clears so the next call draws.
            if (!renderState.skipNext) {

                drawable.draw(texture.getTextureId(), texMatrix, EglDrawable.Flip.NO_FLIP);

                // onFrameReady fires only on the first frame drawn since rendered was last
                // cleared, for example once after each size change.
                if (!renderState.rendered) {
                    callback.onFrameReady();
                }

                renderState.rendered = true;
            } else {
                renderState.skipNext = false;
            }


            swapBuffers();
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    /**
     * capture, fillFrame and refresh only queue work, so the GL calls behind them run on the
     * render thread.
     */
    protected final void capture() {
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                captureFrame();
            }
        });
    }

    protected final void fillFrame() {
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                fillFrameNow();
            }
        });
    }

    protected final void refresh() {
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                releaseTarget();
            }
        });
    }

    /**
     * Null checks let this run more than once; the next capture creates the reader again.
     */
    private void release() {
        if (drawable != null) {
            drawable.release(true);
            drawable = null;
        }

        if (renderState != null) {
            renderState.releaseReader();
        }
    }

    /**
     * Identifies the current target by its hash, or null when none is set.
     */
    private Integer getCallbackId() {
        if (getTarget() != null) {
            return getTarget().hashCode();
        }
        return null;
    }

    /**
     * Same size: resets the state, drops captured pixels and returns false. New size: stores it,
     * sets skipNext if the orientation flipped, clears rendered and returns true; 1080x1920
     * portrait to 1920x1080 landscape sets skipNext.
     */
    private boolean applyViewSize(final int width, final int height, final boolean landscape) {
        if (viewSize.getWidth() == width && viewSize.getHeight() == height) {
            renderState.reset();
            return false;
        }

        viewSize.setWidth(width);
        viewSize.setHeight(height);

        renderState.skipNext = renderState.landscape != landscape;
        renderState.landscape = landscape;
        renderState.rendered = false;
        return true;
    }

    /**
     * Reads the current framebuffer at the view size; failures go to the callback instead of the
     * render loop.
     */
    private void captureFrame() {
        if (eglCore == null) {
            return;
        }
        try {
            renderState.capturePixels(viewSize);
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    private boolean fillFrameNow() {
        if (eglCore == null) {
            return false;
        }

        // Redraws only a capture that exists, was taken after a frame was drawn and matches the
        // current view size; otherwise it returns false and leaves the surface as it is.
        boolean skip = renderState.isEmpty() || !renderState.rendered || renderState.pixelReader == null ||
                (renderState.getWidth() != viewSize.getWidth() || renderState.getHeight() != viewSize.getHeight());

        if (!skip) {
            GLES20.glViewport(0, 0, viewSize.getWidth(), viewSize.getHeight());

            eglCore.makeCurrent();

            // The captured pixels are drawn through the reader's own texture, not the camera
            // drawable.
            final PixelReader drawable = renderState.pixelReader;
            drawable.drawPixels(drawable.textureId,
                    texMatrix,
                    EglDrawable.Flip.NO_FLIP,
                    renderState.pixels, viewSize.getWidth(), viewSize.getHeight());

            swapBuffers();
            return true;
        }
        return false;
    }

    public interface RenderCallback {

        void onFrameReady();

        void onError(Throwable e);
    }

    /**
     * Helper with its own 2D texture: readPixels fills a RenderState from the current framebuffer,
     * and fillFrameNow draws those pixels back through it.
     */
    private final static class PixelReader extends EglDrawable {
        private final int textureId;

        PixelReader() {
            super(new EglTexture(EglTexture.ProgramType.TEXTURE_2D));
            textureId = super.createTexture();
            getProgram().prepare();
        }

        /**
         * Stores 4 RGBA bytes per pixel and reuses the buffer unless it is too small; 640x480
         * needs 1,228,800 bytes. A zero size resets result and reads nothing.
         */
        public final void readPixels(int width, int height, RenderState result) {
            int bufLength = width * height;
            if (bufLength == 0) {
                result.reset();
                return;
            }

            if (result.pixels == null ||
                    result.pixels.array().length < bufLength * 4) {

                result.pixels = ByteBuffer.allocateDirect(bufLength * 4);
            }

            if (result.pixels != null) {
                result.setWidth(width);
                result.setHeight(height);

                // Little-endian order makes getInt(0) hold the first pixel's alpha in its top
                // byte.
                result.pixels.order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) result.pixels).rewind();
            }

            GLES20.glReadPixels(0, 0, width, height,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                    result.pixels);

            GlUtils.checkGlError();

            boolean needRedraw = false;
            if (result.pixels != null) {
                // The first pixel read is the bottom-left one. Zero alpha there is taken as an
                // empty read, so the surface is cleared to opaque black and read again, which
                // leaves a black capture.
                needRedraw = (((result.pixels.getInt(0) >> 24) & 0xff) == 0);
            }

            if (needRedraw) {
                // clear and capture the frame again

                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                GLES20.glReadPixels(0, 0, width, height,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                        result.pixels);
            }
        }
    }

    /**
     * Per-view state; its inherited width and height are those of the captured pixels, zero when
     * nothing is held.
     */
    private final static class RenderState extends FrameSize {

        private PixelReader pixelReader = null;
        public ByteBuffer pixels;
        public boolean skipNext = false;
        public boolean landscape = false;
        /**
         * Written on the render thread; volatile makes its latest value visible to any thread
         * calling hasFrame.
         */
        private volatile boolean rendered = false;

        /**
         * Keeps skipNext and the pixel reader; only releaseReader frees the reader.
         */
        public final void reset() {
            pixels = null;
            landscape = false;
            rendered = false;
            setHeight(0);
            setWidth(0);
        }

        public final boolean hasFrame() {
            return !isEmpty() && rendered;
        }

        /**
         * Creates the reader lazily. If creating it throws, the capture is skipped and the pixels
         * stay as they were.
         */
        void capturePixels(FrameSize size) {
            try {
                if (pixelReader == null) {
                    pixelReader = new PixelReader();
                }
            } catch (Throwable e) {
                // without a reader nothing is captured
            }
            if (pixelReader != null) {
                pixelReader.readPixels(size.getWidth(), size.getHeight(), this);
            }
        }

        void releaseReader() {
            if (pixelReader != null) {
                pixelReader.release(true);
                pixelReader = null;
            }
        }
    }

    /**
     * Reaches the renderer only through a weak reference, so handing the listener to a TextureView
     * does not keep the renderer reachable.
     */
    public static final class WeakSurfaceListener implements TextureView.SurfaceTextureListener {
        private TextureView.SurfaceTextureListener delegate = null;
        private final WeakReference<PreviewRenderer> owner;

        WeakSurfaceListener(PreviewRenderer renderer) {
            owner = new WeakReference<>(renderer);
        }

        public final void setDelegate(TextureView.SurfaceTextureListener listener) {
            delegate = listener;
        }

        public final void capture() {
            owner.get().capture();
        }

        public final void fillFrame() {
            owner.get().fillFrame();
        }

        public final boolean isFrameRendered() {
            return owner.get().renderState.hasFrame();
        }

        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Forwarded only while the renderer is attached; otherwise the delegate never hears of
            // the surface.
            if (delegate != null && isReady()) {
                delegate.onSurfaceTextureAvailable(surface, width, height);
            }
        }

        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if (delegate != null && isReady()) {
                this.delegate.onSurfaceTextureSizeChanged(surface, width, height);
            }
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Always queues a target release. The result follows the delegate, and false tells
            // TextureView that the application releases the SurfaceTexture itself.
            owner.get().refresh();
            return delegate != null && delegate.onSurfaceTextureDestroyed(surface);
        }

        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        private boolean isReady() {
            return owner.get().isAttached();
        }
    }
}
