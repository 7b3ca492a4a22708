/*
 * Final pipeline stage that renders whichever texture an upstream FramebufferTexture passes to it,
 * sized to the frame source.
 */
package com.vk.attachpicker.pipeline;

import com.vk.attachpicker.gl.FrameSource;
import com.vk.attachpicker.gl.GlFilter;
import com.vk.attachpicker.texture.FramebufferTexture;

public final class TextureOutputStage extends GlFilter implements FrameListener {
    private FrameSource source;
    
    public TextureOutputStage(FrameSource source) {
        this.source = source;
    }
    
    @Override
    protected final void compileProgram() {
        // The frame size must be set from the source before the program compiles.
        setFrameSize(this.source.getFrameWidth(), this.source.getFrameHeight());
        super.compileProgram();
    }
    
    @Override
    public final void onFrameAvailable(int textureId, FramebufferTexture texture, boolean drawn) {
        // The texture id and size are taken from each delivered frame before rendering, so the
        // stage follows size changes upstream.
        this.textureId = textureId;
        setWidth(texture.getWidth());
        setHeight(texture.getHeight());
        render();
    }
}
