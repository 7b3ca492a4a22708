// Stand-in for a GL texture program of the GL engine (com.vk.media.gles, not in this tree; a renderer is a device part):
// no program is compiled here.
package com.vk.media.gles;

public class EglTexture {
    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT
    }

    public EglTexture(ProgramType type) {
    }

    public void prepare() {
    }
}
