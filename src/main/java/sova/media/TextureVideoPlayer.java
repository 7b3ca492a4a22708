/*
 * Base for players that show video in a VideoTextureView, routing the view's surface callbacks
 * either through an offscreen PreviewRenderer or straight to the subclass. The constructor picks a
 * render size and builds a RenderDelegate, which decides once whether a renderer is used.
 * setVideoTextureView installs the delegate's listener on the new view, calls the available or
 * destroyed callback directly when a texture already exists, and then stores the view in the base.
 * Surface size and orientation changes are forwarded to the renderer, and stop releases the
 * renderer's holder.
 */
package sova.media;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.TextureView;

import com.vk.analytics.AnalyticsConfig;
import com.vk.analytics.eventtracking.Event;
import com.vk.analytics.eventtracking.VkTracker;
import com.vk.core.preference.Preference;
import com.vk.core.util.AppContextHolder;
import com.vk.core.util.Screen;
import com.vk.media.frame.PreviewRenderer;
import com.vk.media.player.PlayerBase;
import com.vk.media.player.video.VideoTextureView;
import com.vk.media.render.RenderBase;

import sova.app.utils.L;

public abstract class TextureVideoPlayer extends PlayerBase implements TextureView.SurfaceTextureListener {
    private static final String logTag = "i";

    public TextureVideoPlayer(Context context, VideoSource videoSource, boolean disableVideoRender) {
        super(context, videoSource);
        int width = videoSource.width;
        int height = videoSource.height;

        Point screenSize = Screen.getScreenSize(context);
        // Falls back to the screen size when the source size is unknown or has more pixels than
        // the screen. Example: a 3840x2160 source on a 1080x1920 screen has 8294400 pixels against
        // 2073600, so 1080x1920 is used; a 0x720 source also falls back because the product is 0.
        if (width * height == 0 || width * height > screenSize.x * screenSize.y) {
            width = screenSize.x;
            height = screenSize.y;
        }
        L.debug(TextureVideoPlayer.logTag, "new player: " + videoSource.width + "x" + videoSource.height + " -> " + width + "x" + height + " #" + hashCode());
        // surfaceListener is not declared here, so it is the inherited field; every surface
        // callback below delegates to it.
        surfaceListener = new RenderDelegate(width, height, this, disableVideoRender);
    }

    @Override
    public void stop() {
        // Without a renderer this does nothing; onSurfaceTextureDestroyed leaves the release to
        // this method.
        surfaceListener.onSurfaceDestroyed();
    }

    @Override
    public final void attachView(@NonNull VideoTextureView view) {
        setVideoTextureView(view);
    }

    @Override
    public final void detachView(@NonNull VideoTextureView view) {
        if (videoTextureView == view) {
            setVideoTextureView(null);
        }
    }

    @Override
    public final void play() {
        // Detaches the current view, which through setVideoTextureView runs the destroyed callback
        // for its texture.
        setVideoTextureView(null);
    }

    @Override
    protected final void setVideoTextureView(@Nullable VideoTextureView textureView) {
        if (textureView == videoTextureView) {
            return;
        }
        L.debug(TextureVideoPlayer.logTag, "setView: " + viewHash(videoTextureView) + " -> " + viewHash(textureView) + " #" + hashCode());

        if (videoTextureView != null) {
            // The old view stops reporting before the new one is wired.
            videoTextureView.setSurfaceTextureListener(null);
        }
        // Fetched once so the same listener, the renderer's or this player's, is both installed
        // and called directly.
        TextureView.SurfaceTextureListener delegate = surfaceListener.getSurfaceTextureListener();
        if (textureView != null) {
            textureView.setSurfaceTextureListener(delegate);
            // A listener set after the texture became available is not told about it, so the
            // available callback is invoked directly.
            if (textureView.isAvailable()) {
                L.debug(TextureVideoPlayer.logTag, "onSurfaceTextureAvailable direct!");
                delegate.onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
            }
        } else if (videoTextureView != null) {
            // Reached only when detaching to null; switching from one view to another sends no
            // destroyed callback for the old texture.
            videoTextureView.setSurfaceTextureListener(null);
            SurfaceTexture texture = videoTextureView.getSurfaceTexture();
            if (texture != null) {
                L.debug(TextureVideoPlayer.logTag, "onSurfaceTextureDestroyed direct!");
                delegate.onSurfaceTextureDestroyed(texture);
            }
        }
        // Stored last so videoTextureView still names the old view while it is unhooked above.
        super.setVideoTextureView(textureView);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        L.debug(TextureVideoPlayer.logTag, "onSurfaceTextureAvailable #" + textureHash(st));
        // Orientation is read from the application context at call time, not cached.
        surfaceListener.onSurfaceAvailable(st, width, height, Screen.isLandscape(com.vk.core.util.AppContextHolder.appContext));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        L.debug(TextureVideoPlayer.logTag, "onSurfaceTextureDestroyed #" + textureHash(st));
        //  surface destroyed in stop
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        surfaceListener.onVideoSizeChanged(width, height, Screen.isLandscape(AppContextHolder.appContext));
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }

    public final SurfaceTexture getSurfaceTexture() {
        // Null when no renderer is used.
        return surfaceListener.getSurfaceTexture();
    }

    /**
     * Owns the optional PreviewRenderer; every call below is a no-op or returns a default when no
     * renderer was built.
     */
    private static final class RenderDelegate implements PreviewRenderer.RenderCallback, PlayerBase.SurfaceListener {

        private PreviewRenderer renderer;
        private TextureView.SurfaceTextureListener surfaceTextureListener;

        RenderDelegate(int width, int height, TextureView.SurfaceTextureListener listener, boolean disableVideoRender) {
            // A renderer is built only when the API level is below the configured minimum (23 by
            // default), the caller does not disable it, and the debug preference is not false.
            // Example: on API 21 with defaults a PreviewRenderer is built; on API 26 the listener
            // is used directly.
            int minSdk = AnalyticsConfig.getInstance().getInt("config_offscreen_render_min_api", 23);

            boolean useRender = Build.VERSION.SDK_INT < minSdk;
            useRender &= !disableVideoRender;
            useRender &= Preference.getDefault().getBoolean("__dbg_video_render", true);

            if (useRender) {
                renderer = new PreviewRenderer(width, height, this, listener);
            } else {
                // Without a renderer, views get the player's own listener unchanged.
                surfaceTextureListener = listener;
            }
        }

        @Override
        public void onStart() {
            if (renderer != null) {
                renderer.getSurfaceListener().fillFrame();
            }
        }

        @Override
        public void onStop() {
            if (renderer != null) {
                renderer.getSurfaceListener().capture();
            }
        }

        @Override
        public boolean isActive() {
            // Active only once the renderer has drawn a frame; always false without a renderer.
            return renderer != null && renderer.getSurfaceListener().isFrameRendered();
        }

        @Override
        public void onSurfaceDestroyed() {
            if (renderer != null) {
                RenderBase.RenderHolder holder = renderer.getRenderHolder();
                if (holder != null) {
                    holder.release();
                }
            }
        }

        @Override
        public SurfaceTexture getSurfaceTexture() {
            return renderer != null ? renderer.getSurfaceTexture() : null;
        }

        @Override
        public TextureView.SurfaceTextureListener getSurfaceTextureListener() {
            return renderer != null ? renderer.getSurfaceListener() : surfaceTextureListener;
        }

        @Override
        public void onSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height, boolean landscape) {
            if (renderer != null) {
                renderer.setTargetTexture(surfaceTexture, width, height, landscape);
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height, boolean landscape) {
            if (renderer != null) {
                renderer.setViewSize(width, height, landscape);
            }
        }

        @Override
        public void onError(Throwable e) {
            // Logs the exception and sends an error event carrying the running error count.
            VkTracker.INSTANCE.logException(e);
            VkTracker.INSTANCE.trackEvent(RenderEvents.renderErrorEvent());
        }

        @Override
        public void onFrameReady() {
            VkTracker.INSTANCE.trackEvent(RenderEvents.renderSuccessEvent());
        }
    }

    private static int viewHash(VideoTextureView view) {
        // 0 stands for a missing view in log output.
        return view != null ? view.hashCode() : 0;
    }

    private static int textureHash(SurfaceTexture st) {
        return st != null ? st.hashCode() : 0;
    }

    private static final class RenderEvents {
        /**
         * Static, so the count is shared by every player in the process.
         */
        private static int eventCount = 0;

        public static Event renderSuccessEvent() {
            // A success resets the count, so error events carry the number of errors since the
            // last success. Example: error, error, success, error sends events_count 1, 2, then 1.
            eventCount = 0;
            return Event.builder().name("PLAYER.RENDER.SUCCESS")
                    .param("model", Build.MODEL)
                    .param("manufacturer", Build.MANUFACTURER)
                    .build();
        }

        public static Event renderErrorEvent() {
            eventCount ++;
            return Event.builder().name("PLAYER.RENDER.ERROR")
                    .param("model", Build.MODEL)
                    .param("manufacturer", Build.MANUFACTURER)
                    .param("events_count", eventCount)
                    .build();
        }
    }
}
