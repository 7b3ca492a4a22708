/*
 * Builds an ARGB_8888 Bitmap from a frame. It converts the frame's YUV data into the frame's own
 * ARGB buffer, swaps red and blue in place and hands that array to Bitmap.createBitmap; an invalid
 * frame gives null.
 */
package com.vk.media.frame;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.vk.media.camera.CameraUtils;

import java.nio.IntBuffer;

public class FrameToBitmap {
  private static final String TAG = "e";

  public static Bitmap toBitmap(FrameData frame) {
    if (!frame.isValid()) {
      return null;
    }

    CameraUtils.isEnabled();

    ColorConverter.yuvToArgb(frame.getYuvBuffer(), frame.getWidth(), frame.getHeight(), frame.getArgbBuffer());

    // swap RB
    IntBuffer intBuffer = frame.getArgbBuffer();
    final int frameWidth = frame.getWidth();
    final int frameHeight = frame.getHeight();

    if (intBuffer != null && frameWidth * frameHeight != 0) {
      final int[] buffer = intBuffer.array();
      for (int j = 0; j < frameHeight; j++) {
        for (int i = 0, l, r, g, b; i < frameWidth; i++) {
          l = j * frameWidth + i;

          r = (buffer[l] >> 16) & 0xff;
          g = (buffer[l] >> 8) & 0xff;
          b = buffer[l] & 0xff;

          // Color.argb takes alpha, red, green, blue, so passing b and r exchanges them;
          // 0xFF112233 becomes 0xFF332211.
          buffer[l] = Color.argb((buffer[l] >> 24) & 0xff, b, g, r);
        }
      }
    }

    return Bitmap.createBitmap(frame.getArgbBuffer().array(), frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
  }

}
