// Stand-in for a textured quad of the GL engine (com.vk.media.gles, not in this tree; a renderer is a device part):
// it draws nothing.
package com.vk.media.gles;

import java.nio.ByteBuffer;

public class EglDrawable {
    public enum Flip {
        NO_FLIP
    }

    private final EglTexture program;
    private final float[] texture = new float[16];

    public EglDrawable(EglTexture program) {
        this.program = program;
    }

    public EglTexture getProgram() {
        return program;
    }

    /** The texture transform. */
    public float[] getTexture() {
        return texture;
    }

    public int createTexture() {
        return 0;
    }

    public void draw(int textureId, float[] matrix, Flip flip) {
    }

    public void drawPixels(int textureId, float[] matrix, Flip flip, ByteBuffer pixels, int width, int height) {
    }

    public void release(boolean full) {
    }
}
