/*
 * Renders the camera preview into an EGL window surface and, when a camera frame source exists,
 * draws that source's frame on top with the same transform matrix. Frame-source state is changed
 * on the GL thread: profile changes, listener attachment and resource resets are posted there with
 * runOnGlThread. drawFrame and the FrameProvider callbacks both draw through renderFrame and
 * onViewport. initialize must run before any drawing, because renderFrame uses the drawable
 * without a null check. A recorder listener, if set, sees every rendered frame and every profile
 * change.
 */
package com.vk.media.camera;

import android.content.Context;
import android.media.CamcorderProfile;
import android.opengl.GLES20;
import android.util.Log;
import android.view.TextureView;

import com.vk.media.MediaUtils;
import com.vk.media.frame.FrameData;
import com.vk.media.gles.EglDrawable;
import com.vk.media.gles.GlUtils;
import com.vk.media.recorder.RecorderBase;
import com.vk.media.render.RenderBase;
import com.vk.media.render.TextureRenderer;

public class CameraRenderer extends RenderBase
{
    /**
     * Draws the surface's texture. It is created in initialize and freed and nulled in release.
     */
    private EglDrawable drawable;
    /**
     * Null when creation failed in initialize, and after release. Every use below checks for null.
     */
    private CameraFrameDrawable frameSource;
    private static String TAG = "d";
    private final FrameData.FrameTimer frameTimer = new FrameData.FrameTimer(TAG);

    /**
     * Flip used by frames drawn through the FrameProvider callbacks. drawFrame always draws with
     * NO_FLIP instead.
     */
    private EglDrawable.Flip flip = EglDrawable.Flip.NO_FLIP;
    protected CameraUtils.CameraSettings settings;
    protected MediaUtils.FrameSize previewSize;
    protected RecorderBase.RenderListener recorderListener;
    /**
     * Extra viewport width in pixels, equal to 4 density-independent pixels. It applies only while
     * the frame source has started.
     */
    private int xOffset = 0;
    /**
     * Written on the caller's thread in setListener and read by onViewport on the GL thread.
     */
    private boolean mirrored = false;

    public CameraRenderer(Context context, TextureView.SurfaceTextureListener listener)
    {
        super(listener);

        if(CameraUtils.isEnabled())
        {
            try
            {
                // Converts 4 dp to pixels and truncates. A density of 2.75 gives 11.0, so xOffset
                // is 11. On failure it stays 0.
                float px = 4 * context.getResources().getDisplayMetrics().density;
                xOffset = (int)px;
            } catch (Exception e)
            {
                Log.e(TAG, "can't calc xOffset " + e);
            }
        }
    }

    public final void configure(Context context, int viewWidth, int viewHeight)
    {
        // Must be called before settings is read. Each call replaces the settings with ones built
        // for the new view size.
        settings = new CameraUtils.CameraSettings(context, viewWidth, viewHeight);
    }

    public void setRecorderListener(RecorderBase.RenderListener listener)
    {
        this.recorderListener = listener;
    }

    public final FrameProvider getCallbacks()
    {
        // The returned provider renders with this renderer's flip and forwards viewports with a
        // zero origin.
        return callbacks;
    }

    public final boolean isVerticalFlip()
    {
        return this.flip == EglDrawable.Flip.VERTICAL;
    }

    protected final void updateProfiles(final CamcorderProfile previewProfile, final CamcorderProfile recorderProfile)
    {
        // Posted to the GL thread so previewSize and the frame source size change between frames,
        // not in the middle of one.
        runOnGlThread(new Runnable()
        {
            public void run()
            {
                // Width and height are swapped in portrait, so a 1280×720 profile becomes
                // 720×1280.
                previewSize = CameraUtils.getOrientedSize(previewProfile, isPortrait());
                if(recorderListener != null)
                {
                    recorderListener.onProfileChanged(recorderProfile, isPortrait());
                }

                if(frameSource != null)
                {
                    // The frame source is sized from the recorder profile, not the preview
                    // profile.
                    frameSource.setFrameSize(CameraUtils.getOrientedSize(recorderProfile, isPortrait()));
                }

            }
        });
    }

    protected final void setListener(final FrameListener listener, boolean mirrored)
    {
        // Stored at once, so the next viewport uses it even before the attach below has run on the
        // GL thread.
        this.mirrored = mirrored;
        runOnGlThread(new Runnable()
        {
            public void run()
            {
                if(frameSource != null)
                {
                    frameSource.attachSource(listener, mirrored);
                }

            }
        });
    }

    /**
     * Resets GL state and the frame source on the GL thread but keeps both objects. release, by
     * contrast, frees and nulls them.
     */
    protected final void releaseResources()
    {
        runOnGlThread(new Runnable()
        {
            public void run()
            {
                GlUtils.reset();

                if(frameSource != null)
                {
                    frameSource.reset();
                }
            }
        });
    }

    @Override
    protected final void release()
    {
        // Frees this class's objects before the base class releases its own.
        if(drawable != null)
        {
            drawable.release(true);
            drawable = null;
        }

        if(frameSource != null)
        {
            frameSource.release(true);
            frameSource = null;
        }

        super.release();
    }

    @Override
    protected final boolean drawFrame()
    {
        if(super.drawFrame())
        {
            // The time is taken before rendering. frameTimer records it only after the buffers are
            // swapped.
            long now = System.currentTimeMillis();

            FrameData currentFrame = null;
            if(frameSource != null)
            {
                currentFrame = frameSource.getCurrentFrame();

            }

            if(recorderListener != null)
            {
                // The listener is told before drawing and gets a null frame when there is no frame
                // source.
                recorderListener.onFrameRendered(currentFrame, frameIndex, previewSize);
            }

            if(eglSurface != null)
            {
                // The viewport starts as the full view size. onViewport widens it when the frame
                // source has started.
                onViewport(0, 0, viewport.getWidth(), viewport.getHeight());
                eglSurface.makeCurrent();
                renderFrame(currentFrame, EglDrawable.Flip.NO_FLIP);
                eglSurface.swapBuffers();
                frameTimer.update(now);
                return true;

            } else
            {
                Log.e(TAG, "can't draw on empty surface!");
            }
        }

        // Returns false both when the base class declines the frame and when there is no EGL
        // surface.
        return false;
    }

    @Override
    protected final void initialize()
    {
        drawable = TextureRenderer.createDrawable(surface);

        if(CameraUtils.isEnabled())
        {
            try
            {
                frameSource = new CameraFrameDrawable.TextureFrameDrawable();
            } catch (Throwable e)
            {
                // A failure is logged and the renderer goes on drawing only the surface texture.
                Log.e(TAG, "init error: " + e);
            }
        }
    }

    private long renderFrame(FrameData currentFrame, EglDrawable.Flip flip)
    {
        // The camera texture is drawn first, so the frame source output lands on top. The returned
        // surface timestamp is what provideTimestamp hands back.
        drawable.draw(surface.getTextureId(), this.transformMatrix, flip);
        if(this.frameSource != null)
        {
            this.frameSource.drawFrame(currentFrame, this.transformMatrix, flip);
        }

        return surface.getTimestamp();
    }

    private void onViewport(int x, int y, int width, int height)
    {
        // Example with width 1080, xOffset 11 and a started source: unmirrored gives x = -11 and
        // width 1091, pushing the left edge 11 pixels past the view. Mirrored keeps x = 0 with
        // width 1091.
        if(frameSource != null && frameSource.started)
        {
            width += xOffset;
            if(!mirrored)
            {
                x -= xOffset;
            }
        }

        GLES20.glViewport(x, y, width, height);
    }

    public interface FrameProvider
    {
        public long provideTimestamp(FrameData next);
        public void onViewport(int x, int y, int width, int height);
    }

    public interface FrameSink
    {
        public void onFrame(FrameData.Input input);
    }

    public interface FrameListener
    {
        public void start();
        public void attach(FrameSink sink);
        public boolean isActive();
    }

    /**
     * Hands this renderer's drawing to a frame producer, which can then render frames and set
     * viewports through it.
     */
    private FrameProvider callbacks = new FrameProvider() {

        @Override
        public final long provideTimestamp(FrameData frameData)
        {
            return renderFrame(frameData, CameraRenderer.this.flip);
        }

        @Override
        public final void onViewport(int left, int top, int right, int bottom)
        {
            // left and top are ignored. right and bottom become the width and height from the
            // origin.
            CameraRenderer.this.onViewport(0, 0, right, bottom);
        }
    };
}
