/*
 * Base GL filter that renders into its own offscreen framebuffer and then passes that
 * framebuffer's color texture to registered listeners, such as TextureOutputStage. The
 * framebuffer, texture and renderbuffer are allocated lazily on the first draw with a non-zero
 * size, rebuilt on onParamsChanged, and deleted by release. One lock guards the listener list for
 * adding, clearing and the dispatch loop in drawFrame.
 */
package com.vk.attachpicker.texture;

import android.opengl.GLES20;

import com.vk.attachpicker.gl.GlFilter;
import com.vk.attachpicker.pipeline.FrameListener;

import java.util.ArrayList;
import java.util.List;

public abstract class FramebufferTexture extends GlFilter
{

  /**
   * Each array holds one GL name, and null means not allocated; drawFrame treats a null
   * framebufferIds as the signal to allocate.
   */
  protected int[] framebufferIds;
  protected int[] textureIds;
  protected int[] renderbufferIds;
  /**
   * Stays false until enableFramebuffer; while false, drawFrame skips drawing but still notifies
   * listeners with drawn set to false.
   */
  private boolean framebufferEnabled;
  private Object listenersLock = new Object();;
  private List<FrameListener> listeners = new ArrayList();
  
  /**
   * listenersLock is what excludes the dispatch loop, so an add made during dispatch waits until
   * the loop finishes instead of changing the list while it is iterated.
   */
  public final synchronized void addListener(FrameListener listener)
  {
    synchronized(listenersLock) {
        listeners.add(listener);
    }
  }
  
  @Override
  public void release()
  {
    super.release();
    // Each resource is deleted and its array nulled, so a second release does nothing and a later
    // draw allocates again.
    if (this.framebufferIds != null)
    {
      GLES20.glDeleteFramebuffers(1, this.framebufferIds, 0);
      this.framebufferIds = null;
    }
    if (this.textureIds != null)
    {
      GLES20.glDeleteTextures(1, this.textureIds, 0);
      this.textureIds = null;
    }
    if (this.renderbufferIds != null)
    {
      GLES20.glDeleteRenderbuffers(1, this.renderbufferIds, 0);
      this.renderbufferIds = null;
    }
  }

  // Draws into the offscreen framebuffer when enabled, then passes its texture to every listener.
  @Override
  protected void drawFrame()
  {
      boolean isFbDrawn;
      if (this.framebufferIds == null)
      {
          // With a zero width or height no storage can be sized, so the draw returns without
          // notifying any listener.
          if ((getWidth() == 0) || (getHeight() == 0))
              return;
          allocateBuffers();
      }

      if (this.framebufferEnabled)
      {
          isFbDrawn = true;
          // Binding the offscreen framebuffer sends the parent's output into textureIds[0];
          // rebinding 0 afterwards restores the default framebuffer for later drawing.
          GLES20.glBindFramebuffer(36160, this.framebufferIds[0]);
          super.drawFrame();
          GLES20.glBindFramebuffer(36160, 0);
      }
      else
          isFbDrawn = false;
      synchronized(listenersLock) {
          for (FrameListener listener : this.listeners) {
                  // Listeners get textureIds[0] even when nothing was drawn in this pass; the flag
                  // tells them apart.
                  listener.onFrameAvailable(this.textureIds[0], this, isFbDrawn);
          }
      }
  }
  
  @Override
  protected final void onParamsChanged()
  {
    // Rebuilds all three objects at the current width and height.
    allocateBuffers();
  }
  
  // Recreates the framebuffer with a color texture and a depth renderbuffer of the current size.
  private void allocateBuffers()
  {
    // Existing objects are deleted first so reallocating at a new size does not leak GL names.
    if (this.framebufferIds != null)
    {
      GLES20.glDeleteFramebuffers(1, this.framebufferIds, 0);
      this.framebufferIds = null;
    }
    if (this.textureIds != null)
    {
      GLES20.glDeleteTextures(1, this.textureIds, 0);
      this.textureIds = null;
    }
    if (this.renderbufferIds != null)
    {
      GLES20.glDeleteRenderbuffers(1, this.renderbufferIds, 0);
      this.renderbufferIds = null;
    }
    this.framebufferIds = new int[1];
    this.textureIds = new int[1];
    this.renderbufferIds = new int[1];
    GLES20.glGenFramebuffers(1, this.framebufferIds, 0);
    GLES20.glGenRenderbuffers(1, this.renderbufferIds, 0);
    GLES20.glGenTextures(1, this.textureIds, 0);
    GLES20.glBindFramebuffer(36160, this.framebufferIds[0]);
    GLES20.glActiveTexture(33984);
    GLES20.glBindTexture(3553, this.textureIds[0]);
    GLES20.glTexImage2D(3553, 0, 6408, getWidth(), getHeight(), 0, 6408, 5121, null);
    GLES20.glTexParameteri(3553, 10242, 33071);
    GLES20.glTexParameteri(3553, 10243, 33071);
    GLES20.glTexParameteri(3553, 10240, 9729);
    GLES20.glTexParameteri(3553, 10241, 9729);
    GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.textureIds[0], 0);
    GLES20.glBindRenderbuffer(36161, this.renderbufferIds[0]);
    GLES20.glRenderbufferStorage(36161, 33189, getWidth(), getHeight());
    GLES20.glFramebufferRenderbuffer(36160, 36096, 36161, this.renderbufferIds[0]);
    // Any status other than the expected one throws, with the status and the current GL error in
    // the message.
    int i = GLES20.glCheckFramebufferStatus(36160);
    if (i != 36053) {
        throw new RuntimeException(this + ": Failed to set up render buffer with status " + i + " and error " + GLES20.glGetError());
    }
  }
  
  /**
   * Clears under the same lock as dispatch, so it never interleaves with a running notification
   * loop.
   */
  public final void removeListeners()
  {
      synchronized(listenersLock) {
        this.listeners.clear();
      }
  }
  
  /**
   * One-way switch: no method in this class turns it back off.
   */
  public final void enableFramebuffer()
  {
    this.framebufferEnabled = true;
  }
}
