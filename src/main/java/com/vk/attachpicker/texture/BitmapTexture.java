/*
 * Uploads a bitmap into a GL texture lazily on the first draw after construction or release, then
 * renders it through the parent's offscreen framebuffer path. The frame size is fixed to the
 * bitmap's dimensions at construction.
 */
package com.vk.attachpicker.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.vk.attachpicker.gl.util.TextureUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class BitmapTexture extends FramebufferTexture
{

  private Bitmap bitmap;
  private int width2;
  private int height2;
  /**
   * True means the texture must be uploaded again on the next drawFrame.
   */
  private boolean bitmapDirty;
  
  public BitmapTexture(Bitmap bitmap)
  {
    this.bitmap = bitmap;
    this.width2 = bitmap.getWidth();
    this.height2 = bitmap.getHeight();
    setFrameSize(this.width2, this.height2);
    this.bitmapDirty = true;
    // Each of the four buffers is 32 bytes, which is eight floats or four x,y pairs. The position
    // is reset to 0 so reads start at the first pair.
    this.texCoordBuffers = new FloatBuffer[4];
    this.texCoordBuffers[0] = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
    ((Buffer) this.texCoordBuffers[0].put(new float[] { 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F })).position(0);
    this.texCoordBuffers[1] = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
    ((Buffer) this.texCoordBuffers[1].put(new float[] { 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F })).position(0);
    this.texCoordBuffers[2] = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
    ((Buffer) this.texCoordBuffers[2].put(new float[] { 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F })).position(0);
    this.texCoordBuffers[3] = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
    ((Buffer) this.texCoordBuffers[3].put(new float[] { 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F })).position(0);
  }
  
  @Override
  protected final void drawFrame()
  {
    if (this.bitmapDirty)
    {
      // The previous texture is deleted before re-uploading, so repeated uploads do not leak
      // texture names.
      if (this.textureId != 0) {
        GLES20.glDeleteTextures(1, new int[] { this.textureId }, 0);
      }
      this.textureId = TextureUtils.loadTexture(this.bitmap);
      this.bitmapDirty = false;
      // Only after the first upload does the parent begin drawing into its framebuffer; before
      // that it notifies listeners with drawn set to false.
      enableFramebuffer();
    }
    super.drawFrame();
  }
  
  @Override
  public final void release()
  {
    super.release();
    if (this.textureId != 0) {
      GLES20.glDeleteTextures(1, new int[] { this.textureId }, 0);
      this.textureId = 0;
    }
    // Marks the bitmap for re-upload, so drawing after release recreates the texture.
    this.bitmapDirty = true;
  }
}
