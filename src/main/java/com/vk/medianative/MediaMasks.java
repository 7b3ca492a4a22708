/*
 * Loads the vkmediamasks native library on demand and exposes its mask processor through static
 * native methods, which can only link once the library is loaded, as isMediaSupported does.
 */
package com.vk.medianative;

public class MediaMasks {

    private static boolean libraryLoaded;

    public static boolean isMediaSupported() {
        // A failed load leaves the flag false, so each later call tries again.
        if (!libraryLoaded) {
            libraryLoaded = loadLibrary("vkmediamasks");
        }
        return libraryLoaded;
    }

    private static boolean loadLibrary(String library) {
        try {
            System.loadLibrary(library);
            return true;
        } catch (UnsatisfiedLinkError e) {
            // A missing or unloadable library is reported as false instead of an error.
            return false;
        }
    }

    // processor
    public static native void nativeProcessorCreate();

    public static native void nativeProcessorRelease();

    public static native void nativeProcessorMouseTap(int action, float x, float y);

    public static native int nativeProcessorGetVersion();

    public static native int nativeProcessorGetFPS();

    public static native boolean nativeProcessorInit(String directory, int prepareWidth, int prepareHeight);

    public static native boolean nativeProcessorLoad(String path, boolean semiTransparent);

    public static native boolean nativeProcessorDo(byte[] image, long[] ptrs);
}
