package com.vk.media.frame;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * One camera frame: its NV21 (YUV 4:2:0) bytes at its size, with room for its ARGB pixels
 * (FrameToBitmap). A frame is valid once it has bytes for its whole size.
 */
public final class FrameData {
    private int width;
    private int height;
    private ByteBuffer yuvBuffer;
    private IntBuffer argbBuffer;

    public FrameData() {
    }

    /** A frame of the camera's preview (its NV21 bytes as the camera handed them). */
    public FrameData(byte[] nv21, int width, int height) {
        setSize(width, height);
        yuvBuffer = ByteBuffer.wrap(nv21);
    }

    public void setSize(int width, int height) {
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            argbBuffer = null;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ByteBuffer getYuvBuffer() {
        return yuvBuffer;
    }

    public IntBuffer getArgbBuffer() {
        if (argbBuffer == null && width * height > 0) {
            argbBuffer = IntBuffer.allocate(width * height);
        }
        return argbBuffer;
    }

    public boolean isValid() {
        return yuvBuffer != null && width > 0 && height > 0 && yuvBuffer.capacity() >= width * height * 3 / 2;
    }

    /** Copies this frame's size and bytes into target (its buffer is made anew when too small). */
    public void copyTo(FrameData target) {
        target.setSize(width, height);
        if (yuvBuffer == null) {
            target.yuvBuffer = null;
            return;
        }
        if (target.yuvBuffer == null || target.yuvBuffer.capacity() < yuvBuffer.capacity()) {
            target.yuvBuffer = ByteBuffer.allocate(yuvBuffer.capacity());
        }
        ByteBuffer src = yuvBuffer.duplicate();
        src.rewind();
        target.yuvBuffer.clear();
        target.yuvBuffer.put(src);
        target.yuvBuffer.rewind();
    }

    public void reset() {
        yuvBuffer = null;
        argbBuffer = null;
    }
}
