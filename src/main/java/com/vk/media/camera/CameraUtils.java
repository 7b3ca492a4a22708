/*
 * Static helpers for camera setup: frame byte sizes, display and sensor rotation, profile
 * orientation, device model checks and a shared application context. CameraSettings picks and
 * clamps CamcorderProfile choices from the view size and the CPU core count. It sets bit rates
 * from a fixed table of five preview sizes kept in ascending order. init must run before
 * getContext and anything built on it, such as getDisplayRotation.
 */
package com.vk.media.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import com.vk.media.MediaUtils;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

public final class CameraUtils
{
    /**
     * Set once by init and holds the context only weakly.
     */
    public static ContextHolder holder;
    private static final String TAG = "f";

    public static void init(Context context)
    {
        // Later calls keep the first holder, even after its context has been collected.
        if(holder == null)
        {
            holder = new ContextHolder(context);
        }
    }

    public static Context getContext()
    {
        // Null once the context has been garbage collected. Throws if init never ran.
        return holder.get();
    }

    public static int getFrameBytes(MediaUtils.FrameSize size)
    {
        int frameSize = size.getWidth() * size.getHeight();
        // This is bits per pixel, not bytes: 12 for NV21. For 640×360, 230400 pixels × 12 =
        // 2764800 bits, or 345600 bytes. The ceiling rounds up bit counts that are not a multiple
        // of 8.
        int bytesPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        long bitsPerFrame = frameSize * bytesPerPixel;
        double bytesPerFrame = bitsPerFrame / 8.0;

        return (int)Math.ceil(bytesPerFrame);
    }

    public static int getPreviewFormat()
    {
        return ImageFormat.NV21;
    }

    public static boolean isBackFacing(int cameraId)
    {
        // Only id 0 counts as back-facing.
        return cameraId == 0;
    }

    public static boolean sameResolution(CamcorderProfile p1, CamcorderProfile p2)
    {
        // False when either profile is null.
        if(p1 != null && p2 != null)
        {
            return (p1.videoFrameWidth == p2.videoFrameWidth && p1.videoFrameHeight == p2.videoFrameHeight);
        }

        return false;
    }

    public static boolean isBelowNougat()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    private static final String[] modelList = { "Nexus 6",
                                                "Swift 2 X"};

    private static final String[] modelListAlt = {  "Nexus 5X"};

    /**
     * Checks whether Build.MODEL contains an entry of the list chosen by useAlt. A model that
     * matches only modelListAlt returns true only when useAlt is true.
     */
    public static boolean isInList(boolean useAlt)
    {
        boolean result = false;
        String model = Build.MODEL;
        if(useAlt)
        {
            for(String name : CameraUtils.modelListAlt)
            {
                if(model.contains(name))
                {
                    result = true;
                    break;
                }
            }

        } else
        {
            for(String name : CameraUtils.modelList)
            {
                if(model.contains(name))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static int getDisplayRotation()
    {
        int rotation = 0;
        // Needs init with a live context. Returns 0 when there is no window manager or the
        // rotation is unknown.
        WindowManager wm = (WindowManager)(getContext().getSystemService(Context.WINDOW_SERVICE));
        if(wm != null)
        {
            switch (wm.getDefaultDisplay().getRotation())
            {
                case Surface.ROTATION_90:
                    rotation = 90;
                    break;

                case Surface.ROTATION_180:
                    rotation = 180;
                    break;

                case Surface.ROTATION_270:
                    rotation = 270;
                    break;

                case Surface.ROTATION_0:
                default:
                    rotation = 0;
                    break;
            }
        }

        return rotation;
    }

    public static int getRotation2(int displayRotation, Camera.CameraInfo info)
    {
        int degrees = displayRotation;
        // A back camera subtracts the display rotation and a front camera adds it. With sensor
        // orientation 90 and display at 90, back gives (90 + 270) % 360 = 0 and front gives 180.
        // With display at 0, back gives (90 + 360) % 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
        {
            degrees = 360 - degrees;
        }

        int result = (info.orientation + degrees) % 360;

        return result;
    }

    public static MediaUtils.FrameSize getOrientedSize(CamcorderProfile profile, boolean isPortrait)
    {
        if(isPortrait)
        {
            return new MediaUtils.FrameSize(profile.videoFrameHeight, profile.videoFrameWidth);

        } else
        {
            return new MediaUtils.FrameSize(profile.videoFrameWidth, profile.videoFrameHeight);
        }
    }

    public static boolean isEnabled()
    {
        return true;
    }

    public static final class CameraSettings
    {
        private ArrayList<MediaUtils.Resolution> previewSizes = new ArrayList<>();
        private SharedPreferences prefs;

        /**
         * maxWidth, maxHeight and maxArea come from the view size. isHighPerformance and
         * clampProfile use maxArea.
         */
        private int maxWidth;
        private int maxHeight;
        private int maxArea;

        /**
         * Core counts are read once, when the settings are built.
         */
        private CpuCounter cpuInfo = new CpuCounter();

        public final float getFps()
        {
            // 30 for high-performance views, otherwise 25.
            return isHighPerformance() ? 30.0f : 25.0f;
        }

        public CameraSettings(Context context, int viewWidth, int viewHeight)
        {
            prefs = context.getSharedPreferences("camera_settings", Context.MODE_PRIVATE);

            maxArea = viewWidth * viewHeight;

            maxWidth = viewWidth;
            maxHeight = viewHeight;

            // Kept in ascending order of both area and height. applyBitRate and clampProfile take
            // the first match, so the order matters.
            previewSizes.add(new MediaUtils.Resolution(640, 360));
            previewSizes.add(new MediaUtils.Resolution(768, 432));
            previewSizes.add(new MediaUtils.Resolution(896, 504));
            previewSizes.add(new MediaUtils.Resolution(960, 540));
            previewSizes.add(new MediaUtils.Resolution(1280, 720));
        }

        public final CamcorderProfile getProfile(int cameraId)
        {
            CamcorderProfile profile = null;
            // 720P is chosen only for high-performance views. Otherwise the order is 480P, then
            // QVGA, then the default profile.
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P) && isHighPerformance())
            {
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P);

            } else
            {
                if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P))
                {
                    profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);

                } else
                {
                    if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA))
                    {
                        profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QVGA);
                    }
                }
            }

            if (profile == null)
            {
                profile = getDefaultProfile(cameraId);
            }

            applyBitRate(profile);
            return profile;
        }

        public final CamcorderProfile clampProfile(int cameraId, CamcorderProfile target)
        {
            CamcorderProfile current = getDefaultProfile(cameraId);
            // When the target's area is no larger than the default's, the default is returned in
            // place of the target.
            boolean underLimit = (target.videoFrameWidth * target.videoFrameHeight) <= (current.videoFrameHeight * current.videoFrameWidth);
            if(underLimit)
            {
                return current;
            }

            // Large views on eight-core devices keep the requested profile.
            if(maxArea > 0 && maxArea / 2 > 921600 && cpuInfo.hasEightCores())
            {
                return target;
            }

            // Otherwise the default is raised to the first table size taller than it, with that
            // size's bit rate. A 720×480 default becomes 896×504, since 504 is the first height
            // above 480. If no size is taller, the default is returned unchanged.
            for(MediaUtils.Resolution res : previewSizes)
            {
                int limitHeight = res.getHeight();
                int limitWidth = res.getWidth();
                if(limitHeight > current.videoFrameHeight)
                {
                    current.videoFrameWidth = limitWidth;
                    current.videoFrameHeight = limitHeight;
                    applyBitRate(current);
                    break;
                }
            }

            return current;
        }

        private CamcorderProfile getDefaultProfile(int cameraId)
        {
            CamcorderProfile profile;
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P))
            {
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);

            } else
            {
                // Falls back to QUALITY_LOW when 480P is not offered.
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
            }

            applyBitRate(profile);
            return profile;
        }

        private boolean isHighPerformance()
        {
            // Needs at least 921600 pixels. A zero or negative area never counts.
            boolean highPerfomance = (maxArea > 0 && maxArea >= 921600);

            return highPerfomance;
        }

        private void applyBitRate(CamcorderProfile profile)
        {
            if (profile == null)
            {
                return;
            }

            // Takes the first table entry whose area covers the profile's area. For 720×480
            // (345600 pixels), 640×360 (230400) and 768×432 (331776) are too small, so 896×504
            // (451584) sets the bit rate. Profiles larger than every entry keep their own bit
            // rate.
            for (MediaUtils.Resolution resolution : previewSizes)
            {
                int limitSize = resolution.getHeight() * resolution.getWidth();
                int mediaSize = profile.videoFrameWidth * profile.videoFrameHeight;
                if (limitSize >= mediaSize)
                {
                    profile.videoBitRate = resolution.getBitRate();
                    break;
                }
            }
        }
    }

    public static interface CompletionCallback
    {
        void onComplete();
    }

    public static interface BitmapCallback
    {
        void onFrameReady(Bitmap overlay, byte[] frameData);
    }

    public static final class ContextHolder
    {
        /**
         * A weak reference, so holding the context here does not keep it alive.
         */
        private WeakReference<Context> contextRef;

        ContextHolder(Context context)
        {
            this.contextRef = new WeakReference<Context>(context);
        }

        public final Context get()
        {
            return contextRef.get();
        }
    }

    private static final class CpuCounter implements FileFilter
    {
        /**
         * The two estimates are kept apart, and hasEightCores uses the larger one.
         */
        private int cpuDirCount = 0;
        private int cpuCores = 0;

        public final boolean hasEightCores()
        {
            return Math.max(cpuDirCount, cpuCores) >= 8;
        }

        public CpuCounter()
        {

            try
            {
                File dir = new File("/sys/devices/system/cpu/");
                // If listFiles returns null, the exception is caught and cpuDirCount stays 0.
                File[] files = dir.listFiles(this);
                cpuDirCount = files.length;

            } catch (Throwable e)
            {
            }

            try
            {
                // Never below 1.
                cpuCores = Math.max(Runtime.getRuntime().availableProcessors(), 1);

            } catch (Throwable e)
            {
            }
        }

        @Override
        public final boolean accept(File pathname)
        {
            // Accepts names such as cpu0 or cpu12, and nothing else.
            if(Pattern.matches("cpu[0-9]+", pathname.getName()))
            {
                return true;
            }
            return false;
        }
    }
}
