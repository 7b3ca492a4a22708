/*
 * Receives a frame's texture id, its source, and whether it was freshly drawn.
 */
package com.vk.attachpicker.pipeline;

import com.vk.attachpicker.texture.FramebufferTexture;

public abstract interface FrameListener
{
  public abstract void onFrameAvailable(int textureId, FramebufferTexture texture, boolean drawn);
}
