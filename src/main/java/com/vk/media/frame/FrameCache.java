/*
 * Keeps the most recent camera frame and turns it into an anonymous shared-memory snapshot on a
 * background task. submitFrame copies the caller's frame into the shared frame under lock and
 * wakes the task. The task then rewrites the chroma bytes into frameBuffer and appends a
 * MemoryFile holding that whole buffer to mappedFrames. Frames submitted faster than the task runs
 * overwrite each other, so only the latest one is snapshotted. configure must come before start,
 * because start reads size; stop ends the task and releaseFrames closes the snapshots.
 */
package com.vk.media.frame;

import android.media.CamcorderProfile;
import android.os.MemoryFile;
import android.util.Log;

import com.vk.media.camera.CameraUtils;
import com.vk.media.MediaUtils.FrameSize;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public final class FrameCache {
  private static final String TAG = "c";

  private final Object lock = new Object();

  private FrameData frame = new FrameData();

  private ByteBuffer frameBuffer;

  private ArrayList<MemoryFile> mappedFrames = new ArrayList<>();

  private FrameSize size;

  private boolean mirrored = false;
  private boolean running = false;
  /**
   * Cleared by signal and set again after each pass, so the task sleeps until the next frame or
   * stop.
   */
  private boolean waiting = true;

  public final void configure(CamcorderProfile cp) {
    synchronized (lock) {
      size = new FrameSize(cp.videoFrameWidth, cp.videoFrameHeight);
      frame.setSize(size.getWidth(), size.getHeight());
    }
  }

  /**
   * Launches the task only when stopped; a repeat call while running only updates mirrored.
   */
  public final boolean start(final ExecutorService executor, final boolean mirror) {
    synchronized (lock) {
      if (size.isEmpty()) {
        return false;
      }
      mirrored = mirror;

      if (!running) {
        frameBuffer = ByteBuffer.allocateDirect(CameraUtils.getFrameBytes(size));
        running = true;
        executor.execute(renderTask);
      }
      return true;
    }
  }

  public final void stop() {
    synchronized (lock) {
      if (running) {
        running = false;
        frameBuffer = null;
        frame.reset();
        // Wakes the task so it sees running is false and returns.
        signal();
      }
    }
  }

  public final void submitFrame(final FrameData writeFrame) {
    synchronized (lock) {
      if (running && (writeFrame.getYuvBuffer() != null)) {
        writeFrame.copyTo(frame);
        signal();
      }
    }
  }

  private void signal() {
    waiting = false;
    lock.notifyAll();
  }

  public final void releaseFrames() {
    synchronized (lock) {
      for (MemoryFile m : mappedFrames) {
        m.close();
      }
      mappedFrames.clear();
    }
  }

  /**
   * Returns the cache's own list, so callers see snapshots the task adds later.
   */
  public final ArrayList<MemoryFile> getMappedFrames() {
    return mappedFrames;
  }

  /**
   * Copies a mapped frame into target from position zero in 4 KiB chunks, capped at its limit: a
   * 10000-byte file into a 6000-byte target stores 4096 then 1904 bytes, reads the rest without
   * storing it and returns 6000; any failure returns 0.
   */
  public final int readFrame(MemoryFile mmap, ByteBuffer target) {
    ((Buffer) target).clear();
    final int maxSize = target.limit();
    final InputStream is = mmap.getInputStream();
    int length;
    int totalReaded = 0;
    int bytesToRead;
    try {
      while ((length = is.read(chunk, 0, chunk.length)) > 0) {
        bytesToRead = (totalReaded + length > maxSize) ? (maxSize - totalReaded) : length;
        target.put(chunk, 0, bytesToRead);
        totalReaded += bytesToRead;
      }
    } catch (Throwable e) {
      totalReaded = 0;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
          // silent
        }
      }
      return totalReaded;
    }
  }

  private final byte[] chunk = new byte[1024 * 4];

  private Runnable renderTask = new Runnable() {
    @Override
    public void run() {
      while (true) {
        synchronized (lock) {
          while (running && waiting) {
            try {
              lock.wait();
            } catch (InterruptedException e) {
              // silent
              return;
            }
          }
          if (!running) {
            return;
          }

          // Reallocates frameBuffer when it is null or its array is smaller than the incoming
          // frame's YUV array.
          if (frame != null && frame.getYuvBuffer() != null &&
                  (frameBuffer == null ||
                          frameBuffer.array().length < frame.getYuvBuffer().array().length)) {
            frameBuffer = ByteBuffer.allocateDirect(CameraUtils.getFrameBytes(new FrameSize(frame.getWidth(), frame.getHeight())));
          }

          final ByteBuffer src = frame.getYuvBuffer();
          final int width = frame.getWidth();
          final int height = frame.getHeight();

          final ByteBuffer dst = frameBuffer;
          final boolean mirror = mirrored;

          boolean draw = true;
          if (src == null || dst == null || width * height == 0) {
            draw = false;
          } else {
            // convert
            ((Buffer) src).rewind();
            ((Buffer) dst).rewind();

            final byte[] srcData = src.array();
            final byte[] dstData = dst.array();

            final int ysize = width * height;
            // 1/4 from uv plane
            final int length = ysize / 4;

            // copy Y
            System.arraycopy(srcData, 0, dstData, 0, ysize);

            // swap the interleaved chroma bytes, or split them into two planes
            for (int i = 0; i < length; i++) {
              // For the pair (a, b) at pair index i, mirror writes b at ysize + i and a at ysize +
              // length + i, making two planes; otherwise the pair is stored in place as (b, a).
              if (mirror) {
                dstData[ysize + i] = srcData[ysize + i * 2 + 1];
                dstData[ysize + length + i] = srcData[ysize + i * 2];
              } else {
                dstData[ysize + i * 2] = srcData[ysize + i * 2 + 1];
                dstData[ysize + i * 2 + 1] = srcData[ysize + i * 2];
              }
            }
          }

          if (draw) {
            MemoryFile m = null;
            try {
              // Snapshots the whole buffer, which can be longer than this frame because the buffer
              // only grows.
              final byte[] data = frameBuffer.array();
              if (data.length > 0) {
                m = new MemoryFile(null, data.length);
                m.writeBytes(data, 0, 0, data.length);
                mappedFrames.add(m);
              }
            } catch (Throwable e) {
              Log.e(TAG, "can't create frame mmap");
              if (m != null) {
                m.close();
              }
            }
          }
          // Re-arms the wait; the whole pass runs under lock, so submitFrame blocks until it ends.
          waiting = true;
        }
      }
    }
  };

}
