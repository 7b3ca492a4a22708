/*
 * Converts pixels between a semi-planar YUV layout and packed 32-bit ARGB using integer-shift and
 * float versions of the usual YUV-to-RGB formulas. yuvToArgb works on the backing arrays directly
 * and ignores buffer positions, while argbToYuv appends four bytes per pixel through put. Both
 * return false on a null buffer or a zero-area frame.
 */
package com.vk.media.frame;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public final class ColorConverter {

  private static int clamp(int value) {
    if (value < 0) {
      return 0;
    }

    return (value > 255) ? 255 : value;
  }

  private static int chromaOffset(int value) {
    // Maps a chroma byte read as signed to a value centred on zero; e.g. 0x90, read as -112, gives
    // 16, and 0x70 gives -16.
    return (value < 0) ? (value + 128) : (value - 128);
  }

  public static boolean yuvToArgb(ByteBuffer yuvBuffer, int frameWidth, int frameHeight, IntBuffer argbBuffer) {
    if (yuvBuffer == null || argbBuffer == null ||
            frameWidth * frameHeight == 0) {
      return false;
    }

    final byte[] yuv = yuvBuffer.array();
    final int[] argb = argbBuffer.array();

    final int size = frameWidth * frameHeight;
    for (int j = 0, p = 0, e = 0, u = 0, v = 0; j < frameHeight; j++) {
      for (int i = 0, k = 0, y; i < frameWidth; i++, p++) {

        y = yuv[p];

        // Brings the signed luma byte back to a non-negative value, so -1 becomes 255.
        y = (y < 0) ? (y + 256) : y;

        // Chroma is fetched only on even columns and reused for the next odd one, from the
        // interleaved plane after the luma with one pair per 2x2 block; in a 640-wide frame, pixel
        // (2,5) reads size + 1280 + 2 and pixel (3,5) reuses that pair.
        if ((i & 1) != 1) {
          e = size + (j >> 1) * frameWidth + (i >> 1) * 2;

          u = yuv[e];
          v = yuv[e + 1];

          u = chromaOffset(u);
          v = chromaOffset(v);

        }

        k = y;
        // Scales luma by 1 + 1/8 + 1/32 + 1/128, about 1.164, using shifts; y = 255 gives 255 + 31
        // + 7 + 1 = 294.
        k += (y >> 3) + (y >> 5) + (y >> 7);


        // Red adds about 2.016·v, green subtracts about 0.8125·u and 0.375·v, and blue adds about
        // 1.594·u; arithmetic shifts round negative terms down.
        int r0 = (k + (v << 1) + (v >> 6));
        int g0 = (k - u + (u >> 3) + (u >> 4) - (v >> 1) + (v >> 3));
        int b0 = (k + u + (u >> 1) + (u >> 4) + (u >> 5));

        r0 = clamp(r0);
        g0 = clamp(g0);
        b0 = clamp(b0);


        argb[p] = 0xff000000 |
                (r0 << 16) |
                (g0 << 8) |
                b0;
      }
    }

    return true;
  }

  public static boolean argbToYuv(IntBuffer argbBuffer, int frameWidth, int frameHeight, ByteBuffer ydata) {
    if (argbBuffer == null || ydata == null) {
      return false;
    }
    if (frameWidth * frameHeight == 0) {
      return false;
    }

    final int[] argb = argbBuffer.array();
    for (int j = 0; j < frameHeight; j++) {
      for (int i = 0, r, g, b, l; i < frameWidth; i++) {
        l = j * frameWidth + i;

        r = (argb[l] >> 16) & 0xff;
        g = (argb[l] >> 8) & 0xff;
        b = argb[l] & 0xff;

        // Writes alpha, Y, U, V for each pixel in row order, so ydata needs 4·width·height bytes
        // left; white (255,255,255) gives Y = 235 and U = V = 128.
        ydata.put((byte) ((argb[l] >> 24) & 0xff));
        ydata.put((byte) ((int) ((0.257f * r) + (0.504f * g) + (0.098f * b) + 16) & 0xff));
        ydata.put((byte) ((int) ((-0.148f * r) - (0.291f * g) + (0.439f * b) + 128) & 0xff));
        ydata.put((byte) ((int) (((0.439f * r) - (0.368f * g) - (0.071f * b)) + 128) & 0xff));
      }
    }


    return true;
  }
}
